/*
 * Holds the host app's settings for the common module: ids, channel values, a test flag, optional
 * parameter providers, a thread pool and an attribution listener. Builder collects these values
 * through chained setters, and build copies them into one XMCommonConfig that the Builder creates
 * in its constructor. XMCommonConfig itself exposes only getters. build checks nothing, but
 * XMCommonManager.preInit rejects a config whose appTypeId is empty.
 */
package com.xm.xmcommon;

import com.xm.xmcommon.interfaces.IAttributionInfoListener;
import com.xm.xmcommon.interfaces.IXMCustomParams;
import com.xm.xmcommon.interfaces.IXMHistoryParams;
import com.xm.xmcommon.interfaces.config.ShuMeiParamConfig;

import java.util.concurrent.ExecutorService;

public class XMCommonConfig {

    /**
     * 产品id
     */
    private String appTypeId;

    /**
     * 推广渠道
     */
    private String appQid;

    /**
     * 小渠道
     */
    private String smallVer;

    /**
     * 是否测试包
     */
    private boolean isTest;

    /**
     * 子包id 即未打子包则为空，打了子包为子包id
     */
    private String appSubId;

    /**
     * 历史参数
     */
    private IXMHistoryParams historyParams;

    /**
     * 业务接入方供applog上报的自定义集合
     */
    private IXMCustomParams customParams;


    /**
     * 数美业务接入方需要额外集成的渠道id,参考{@link ShuMeiParamConfig}
     */
    private ShuMeiParamConfig shuMeiParamConfig;

    /**
     * 通用线程池
     */
    private ExecutorService executorService;

    /**
     * 归因回调
     */
    private IAttributionInfoListener attributionInfoListener;


    /**
     * Private, so instances can only be created through Builder.
     */
    private XMCommonConfig() {
    }

    public String getAppTypeId() {
        return appTypeId;
    }

    public String getAppQid() {
        return appQid;
    }

    public String getSmallVer() {
        return smallVer;
    }

    public boolean isTest() {
        return isTest;
    }

    public String getAppSubId() {
        return appSubId;
    }

    public IXMHistoryParams getHistoryParams() {
        return historyParams;
    }

    public IXMCustomParams getCustomParams() {
        return customParams;
    }

    public ShuMeiParamConfig getShuMeiParamConfig() {
        return shuMeiParamConfig;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public IAttributionInfoListener getAttributionInfoListener() {
        return attributionInfoListener;
    }

    /**
     * Each setter stores its value and returns this builder, so calls can be chained. Fields never
     * set stay null, and isTest stays false.
     */
    public static class Builder {
        private String appTypeId;
        private String appQid;
        private String smallVer;
        private boolean isTest;
        private String appSubId;
        private IXMHistoryParams historyParams;
        private IXMCustomParams customParams;
        private ShuMeiParamConfig shuMeiParamConfig;
        private ExecutorService executorService;
        private IAttributionInfoListener attributionInfoListener;
        /**
         * Created once per builder and reused by every build call.
         */
        private final XMCommonConfig config;

        public Builder() {
            // The config is created up front, so every build on this builder returns this same
            // object.
            config = new XMCommonConfig();
        }

        /**
         * @param appTypeId 产品id
         */
        public Builder setAppTypeId(String appTypeId) {
            this.appTypeId = appTypeId;
            return this;
        }

        /**
         * @param appQid 推广渠道
         */
        public Builder setAppQid(String appQid) {
            this.appQid = appQid;
            return this;
        }

        /**
         * @param smallVer 小渠道
         */
        public Builder setSmallVer(String smallVer) {
            this.smallVer = smallVer;
            return this;
        }

        /**
         * @param isTest 是否是测试包，默认为false，即真实包
         */
        public Builder setTest(boolean isTest) {
            // Only this setter changes the flag; if it is never called, build passes false.
            this.isTest = isTest;
            return this;
        }

        /**
         * @param appSubId 字段用于区分同一个游戏包名的子包
         */
        public Builder setAppSubId(String appSubId) {
            this.appSubId = appSubId;
            return this;
        }

        /**
         * @param historyParams {@link IXMHistoryParams}
         */
        public Builder setHistoryParams(IXMHistoryParams historyParams) {
            this.historyParams = historyParams;
            return this;
        }

        /**
         * @param customParams {@link IXMCustomParams}
         */
        public Builder setCustomParams(IXMCustomParams customParams) {
            this.customParams = customParams;
            return this;
        }

        /**
         * @param shuMeiParamConfig 数美业务接入方额外渠道id配置{@link ShuMeiParamConfig}
         */
        public Builder setShuMeiParamConfig(ShuMeiParamConfig shuMeiParamConfig) {
            this.shuMeiParamConfig = shuMeiParamConfig;
            return this;
        }

        /**
         * @param executorService 通用线程池
         */
        public Builder setExecutorService(ExecutorService executorService) {
            this.executorService = executorService;
            return this;
        }

        /**
         * @param listener {@link IAttributionInfoListener}
         */
        public Builder setAttributionInfoListener(IAttributionInfoListener listener) {
            this.attributionInfoListener = listener;
            return this;
        }

        /**
         * Copies every builder field onto the shared config. Calling build twice returns the same
         * instance, and the second call overwrites values already seen by holders of the first.
         * For example, build with appQid "a", then call setAppQid("b") and build again, and both
         * references read "b".
         */
        public XMCommonConfig build() {
            config.appTypeId = appTypeId;
            config.appQid = appQid;
            config.smallVer = smallVer;
            config.isTest = isTest;
            config.appSubId = appSubId;
            config.historyParams = historyParams;
            config.customParams = customParams;
            config.shuMeiParamConfig = shuMeiParamConfig;
            config.executorService = executorService;
            config.attributionInfoListener = attributionInfoListener;
            return config;
        }
    }
}
