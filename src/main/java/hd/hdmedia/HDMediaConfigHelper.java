/*
 * Eagerly built singleton, reached through getInstance, through which configuration for an app id
 * is requested.
 */
package hd.hdmedia;

/**
 * HDMedia的配置项获取类
 */

class HDMediaConfigHelper {

    //单例指针
    private static final HDMediaConfigHelper _hdmediaConfigHelper;
    static {
        _hdmediaConfigHelper = new HDMediaConfigHelper();
    }

    //无参构造函数
    private HDMediaConfigHelper() {

    }

    /**
     * 获取单例
     * @return  HDMediaConfigHelper单例
     */
    public static HDMediaConfigHelper getInstance() {
        return _hdmediaConfigHelper;
    }

    /**
     * 读取当前配置
     * @param appId   应用的id
     */
    public void getConfig(String appId) {

    }
}
