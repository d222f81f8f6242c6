/*
 * Selects which set of server addresses the app talks to and publishes them to shared
 * configuration. Three fixed groups of URLs, for development, staging and production, are held as
 * fields; the constructor sets feature and debug flags, chooses a mode and then prepares the
 * device ID. setServerMode copies one group into the inherited URL fields and from there into
 * static fields of DeviceUtils.AppConfig and DeviceUtils.FeatureFlags, where other code reads
 * them.
 */
package net.torlelix.fitnshop;

import android.content.Context;
import android.util.Log;

import net.torlelix.FittingManager;

public class ServerConfig extends DeviceUtils.DeviceSessionBase {
    private final String TAG = ServerConfig.class.getSimpleName();
    /**
     * Instance fields initialize in textual order, so this flag is already true when the staging
     * fields below evaluate it, and those fields take their first alternative.
     */
    private boolean useAlternateServers = true;

    /*---------------------------------------------------------------------------
     * DEV
     *---------------------------------------------------------------------------*/
    private final String devApiUrl = "http://api.devserver.example:4080";
    private final String devLogUrl = "http://stg-log.storefront.example:4080/";
    private final String devMainApiUrl = "http://api.devserver.example:4080";
    private final String devStaticApiUrl = "http://stg-api.renderhub.example";
    private final String devOldApiUrl = "http://stg-old-api.renderhub.example:8088";
    private final String devDataUrl = "http://stg-data.renderhub.example";
    private final String devExtraUrl = null;
    private final String devExtraUrl2 = null;
    private final String devFileUrl = "http://file.devserver.example:9999/";
    private final String devWapUrl = "http://web.devserver.example/wap";

    /*---------------------------------------------------------------------------
     * STG
     *---------------------------------------------------------------------------*/
    private final String stagingApiUrl = useAlternateServers ? "http://api.partnermall.example:4080" : "http://stg-mall-api.storefront.example";
    /**
     * Staging and development use the same log, static API, old API and data addresses; only the
     * API, file, web and app addresses differ between those two groups.
     */
    private final String stagingLogUrl = "http://stg-log.storefront.example:4080/";
    private final String stagingMainApiUrl = useAlternateServers ? "http://api.partnermall.example:4080" : "http://stg-mall-api.storefront.example";
    private final String stagingStaticApiUrl = "http://stg-api.renderhub.example";
    private final String stagingOldApiUrl = "http://stg-old-api.renderhub.example:8088";
    private final String stagingDataUrl = "http://stg-data.renderhub.example";
    private final String stagingExtraUrl = null;
    // 업데이트 파일 다운로드 서버
    private final String stagingAppUrl = "http://stg-app.storefront.example";
    // staging file URL
    private final String stagingFileUrl = useAlternateServers ? "http://file.partnermall.example:9999/" : "http://stg-files.storefront.example/";
    // staging web URL
    private final String stagingWapUrl = useAlternateServers ? "http://www.partnermall.example/wap" : "http://stg-mall.storefront.example/wap";

    /*---------------------------------------------------------------------------
     * PROD
     *---------------------------------------------------------------------------*/
    private final String prodApiUrl = "http://api.partnermall.example:4080";
    private final String prodLogUrl = "http://log.storefront.example:4080/";
    private final String prodMainApiUrl = "http://api.partnermall.example:4080";
    private final String prodStaticApiUrl = "http://api.renderhub.example";
    private final String prodOldApiUrl = "http://old-api.renderhub.example:8088";
    private final String prodDataUrl = "http://data.renderhub.example";
    private final String prodExtraUrl = null;
    // 업데이트 파일 다운로드 서버
    private final String  prodAppUrl = "http://app.storefront.example";
    // prod file URL
    private final String  prodFileUrl = "http://file.partnermall.example:9999/";
    // prod web URL
    private final String prodWapUrl = "http://www.partnermall.example/wap";

    /**
     * Turns on the banner, brand filter, brand link, splash logo and quinary options in every
     * mode, then sets the mode's debug flags before setServerMode runs, so its log guard sees the
     * final debugEnabled value.
     */
    public ServerConfig(final Context context) {
        bannerEnabled = true;
        brandFilterEnabled = true;
        brandLinkEnabled = true;
        splashLogoEnabled = true;
        quinaryOptionEnabled = true;
        /*---------------------------------------------------------------------------
         * NETWORK SETTINGS
         * SERVER : 0(PROD), 1(STG), 그 외(DEV)
         *---------------------------------------------------------------------------*/
        switch (0)
        {
            // The switch selector is the constant 0, so this production branch is the one that
            // runs; 1 selects staging and any other value development.
            case 0:   // production
            {
                debugEnabled = false;
                verboseLogEnabled = false;
                FittingManager.setDebugEnabled(false);
                setServerMode(0);
            }
            break;
            case 1:   // staging
            {
                debugEnabled = false;
                verboseLogEnabled = false;
                FittingManager.setDebugEnabled(false);
                setServerMode(1);
            }
            break;
            // Development is the only branch that turns on debug and verbose logging, both in this
            // session and in FittingManager.
            default:  // development
            {
                debugEnabled = true;
                verboseLogEnabled = true;
                FittingManager.setDebugEnabled(true);
                setServerMode(2);
            }
            break;
        }
        // Runs last, after the chosen addresses have been published to DeviceUtils.
        prepareDeviceId(context);
    }

    /**
     * Maps 0 to production, 1 to staging and any other value to development. When buildType
     * already equals the requested mode it returns at once, leaving the URL fields and the
     * published AppConfig values as they were.
     */
    public void setServerMode(final int serverMode) {
        Log.d(TAG, "SetNetworkOptions()+");
        if (this.buildType == serverMode) {
            return;
        }
        this.buildType = serverMode;
        String serverName;
        switch (serverMode) {
            case 0:
                apiUrl = prodApiUrl;
                logUrl = prodLogUrl;
                mainApiUrl = prodMainApiUrl;
                staticApiUrl = prodStaticApiUrl;
                oldApiUrl = prodOldApiUrl;
                dataUrl = prodDataUrl;
                extraUrl = prodExtraUrl;
                // extraSubUrl receives the same value as extraUrl in every mode, and that value is
                // null in all three groups.
                extraSubUrl = prodExtraUrl;
                fileUrl = prodFileUrl;
                appUrl = prodAppUrl;
                baseUrl = prodWapUrl;
                serverName = "SERVER_PRODUCTION";
                break;
            case 1:
                apiUrl = stagingApiUrl;
                logUrl = stagingLogUrl;
                mainApiUrl = stagingMainApiUrl;
                staticApiUrl = stagingStaticApiUrl;
                oldApiUrl = stagingOldApiUrl;
                dataUrl = stagingDataUrl;
                extraUrl = stagingExtraUrl;
                extraSubUrl = stagingExtraUrl;
                fileUrl = stagingFileUrl;
                appUrl = stagingAppUrl;
                baseUrl = stagingWapUrl;
                serverName = "SERVER_STAGING";
                break;
            default:
                apiUrl = devApiUrl;
                logUrl = devLogUrl;
                mainApiUrl = devMainApiUrl;
                staticApiUrl = devStaticApiUrl;
                oldApiUrl = devOldApiUrl;
                dataUrl = devDataUrl;
                extraUrl = devExtraUrl;
                extraSubUrl = devExtraUrl;
                fileUrl = devFileUrl;
                // In development appUrl gets devExtraUrl2, which is null, so that mode has no
                // update download server address.
                appUrl = devExtraUrl2;
                baseUrl = devWapUrl;
                serverName = "SERVER_DEVELOPMENT";
                break;
        }
        // Logged only when debugEnabled is set, which the constructor does only in the development
        // branch.
        if (debugEnabled) {
            Log.e(TAG, "Target server : " + serverName);
        }
        // These static assignments make the chosen addresses visible to code reading
        // DeviceUtils.AppConfig and FeatureFlags; a later call with another mode overwrites them.
        DeviceUtils.AppConfig.apiBaseUrl = apiUrl;
        DeviceUtils.AppConfig.contentBaseUrl = staticApiUrl;
        DeviceUtils.AppConfig.baseUrl = baseUrl;
        DeviceUtils.FeatureFlags.statisticsServerAddress = logUrl;
    }
}
