/*
 * Holds the app's server endpoint addresses as public static strings and fills them in at startup.
 * initServerType picks a base address and a payment callback address from the server type, lets
 * the JVM system property "guguche.server" replace both, and then calls initUrl, which builds each
 * endpoint by appending a fixed path to the base. Every field here is null until initServerType
 * has run, so it must be called before any request reads them. The fields are not final, so a
 * later call rebuilds all the derived addresses from a new base.
 */
package com.renrivia.guguche_pe.base;

/**
 * 连接环境类型：发布环境和BETA环境
 * */
public class AppConfig {
    /**
     * Selector values for initServerType; they are compared with ==, and any other int leaves the
     * base address and callback as they were before the call.
     */
    public final static int SERVER_TYPE_RELEASE = 1;
    public final static int SERVER_TYPE_BETA = 2;

   // 服务器地址
   public static String SERVER_PLATFORM_HTTP_IP;
    // 短信验证码
    public static String APP_HTTP_GET_SMS_CODE;
    // VIN码验证
    public static String APP_HTTP_VALIDATEVIN;
    /**
     * Login endpoints, filled by initUrl like the other request addresses below; they stay null
     * until initServerType has run.
     */
    public static String APP_HTTP_USER_LOGIN;
    public static String APP_HTTP_USER_QUICKLY_LOGIN;

    // 注册相关数据
    public static String APP_HTTP_URL_GETCUSTOMCODE;
    public static String APP_HTTP_URL_REGISTER;
    public static String APP_HTTP_URL_VINVALIDATE;
    public static String APP_HTTP_URL_VEHICLEDIFF;
    public static String APP_HTTP_URL_FORGETPWD;
    public static String APP_HTTP_URL__AVERAGE_CAPITAL;
    public static String APP_HTTP_URL_FEEDBACK;
    public static String APP_HTTP_URL_ZONEAPI;
    //获取限行地区接口
    public static String APP_HTTP_GETLIMITEDREGION;
    // 添加限行地区请求详情接口
    public static String APP_HTTP_FETCHLIMITEDINFORMATION;
    public static String APP_HTTP_INSRUANCE_COMPANIES;
    public static String APP_HTTP_POST_INSRUANCE;
    public static String APP_HTTP_POST_SHOWINSURANCELIST;

    public static String APP_HTTP_POST_H5INSURE_GETNEWS;
    public static String APP_HTTP_VINDETAIL;

    public static String APP_HTTP_PRIZEVALIDATE;

    public static String APP_HTTP_BRANDS_LIST;//品牌筛选列表
    public static String APP_HTTP_BRANDS_FAMILY_LIST;//品牌列表车系筛选
    public static String APP_HTTP_FILTERS_VEHICLE_LIST;//车款筛选
    public static String APP_HTTP_BRANDS_VEHICLE_LIST;//车型筛选(车系筛选最终结果也请求此接口)


    public static String APP_VALUATIONQUICKLY_EVALUPAGE;
    public static String APP_ACCURATE_VALUATIONDETAIL;

    public static String APP_HTTP_SEARCHEVALULOG;
    public static String APP_HTTP_VINLOGLIST;

    public static String APP_HTTP_MESSAGELIST;

    public static String APP_HTTP_VINREPORTORDER;
    public static String APP_HTTP_VINREPORT_BUY;
    public static String APP_HTTP_ALIPAYVOSAVE;
    public static String APP_HTTP_GETCREADITSTR;

    public static String APP_HTTP_URL_VIPTAOCAN;
    public static String APP_HTTP_URL_VIPDETAILTAOCAN;
    public static String APP_HTTP_URL_GUGUBITAOCAN;
    public static String APP_HTTP_VIPCOUNT;

    public static String APP_HTTP_VINREPORT_LIST;

    public static String APP_HTTP__ACCURATE_ISSEARCH;
    public static String APP_HTTP__GUGUBIUSE;

    public static String APP_HTTP_ACCURATE_POSTENDORSEMENTS;
    public static String APP_HTTP_ACCURATE_H5ENDORSE_GETNEWS;

    public static String APP_HTTP_SHOWENDORESMENTSLIST;

    public static String APP_HTTP_RECORDSLIST;
    public static String APP_HTTP_PRIZELIST;
    public static String APP_HTTP_PRIZELOGLIST;

    public static String APP_HTTP_GOPRIZE;

    public static String APP_HTTP_DELETEINSUREREPORTS;
    public static String APP_HTTP_CLASSNOISNEED;
    public static String APP_HTTP_GETMSGINFOSBYTYPE;
    public static String APP_HTTP_CHANGEMSGSTATUS;
    public static String APP_HTTP_H5CONFIG_CONFIGPAGE;
    public static String APP_HTTP_DELETEENDORSEREPORTS;
    public static String APP_HTTP_DELETEPUSHMESSAGE;

    public static String APP_HTTP_GETSHAREURL;
    public static String APP_HTTP_IMAGES_WEBAO2;
    public static String APP_HTTP_IMAGES_WEZHANG2;
    public static String APP_HTTP_IMAGES_BAOXIAN2;
    public static String APP_HTTP_IMAGES_XIANQIAN2;
    public static String APP_HTTP_IMAGES_GUZHI2;

    public static String APP_HTTP_SHAREURL;
    // 获取Banner列表
    public static String APP_HTTP_GETBANNER;
    public static String APP_HTTP_SETNEWPWD;
    public static String APP_HTTP__GET_NEWVERSION;
    public static String APP_HTTP_CONTRACTINFO;
    public static String APP_HTTP_SHARE_APK_DOWNLOAD;
    public static String APP_HTTP_APPLOGO;
    public static String APP_HTTP_CONTRACTLIST;
    public static String APP_HTTP_INSURERENCE_GETAGREEMENT;
    public static String APP_HTTP_INSUREEXAMPLE;
    //回调地址
    public static String APP_HTTP_URL_CALLBACKURL_ALIPAY_RECHARGEACTIVITY;

    //微信支付接口
    public static String APP_HTTP_PAYMENTWEICHAT;
    public static String APP_HTTP_WECHATVALIDATE;
    public static String APP_HTTP_ADDCOUNT;

    public static String APP_HTTP_LAST_SEARCH;
    /**
     * 研报类（(你可能用的着))
     */
    public static String APP_HTTP_YANBAO_PRODUCTINFO;
    /**
     * 精准检测
     */
    public static String APP_HTTP_GET_VININFO;
    public static String APP_HTTP_PIC_UPLOADING;
    public static String APP_HTTP_GET_ORDER;
    public static String APP_HTTP_GET_BUY;
    public static String APP_HTTP_GET_LIST;

    public static String APP_HTTP_YB_CHECK;
    public static String APP_HTTP_GETACTIVITY;
    public static String APP_HTTP_GET_BULLET;
    // 获取最新订单或者保险信息
    public static String APP_HTTP_INSURANCEREPORTORDER;
    public static String APP_HTTP_INSURE_H5GETREPORT;
    // 获取保险报告详情接口
    public static String APP_HTTP_INSUREREPORT_BUY;
    // 获取保险报告列表接口
    public static String APP_HTTP_INSUREREPORT_LIST;
    public static String APP_HTTP_HOTBRANDS;
    public static String APP_ACCURATE_GETAVERAGETOH5;
    public static String APP_HTTP_POST_H5GET_REPORT;
    public static String APP_HTTP_H5GET_CONFIGPAGE;

    /**
     * Order matters: the base and callback are chosen first, the system property may then replace
     * them, and only after that does initUrl derive the endpoints. On a first call with an unknown
     * type and no property, the base is still null, so Java string concatenation gives endpoints
     * such as "null/app/register".
     */
    public static void initServerType(int serverType) {
        if (serverType == SERVER_TYPE_RELEASE) {

            // The release base ends at a port, while the beta base carries an extra path segment
            // after its port, so under beta every endpoint built by initUrl nests beneath that
            // segment.
            SERVER_PLATFORM_HTTP_IP = "https://platform.example:89";
            // The payment callback is set here and not in initUrl, so initUrl never overwrites it.
            // In release it points at a host other than the base; in beta it sits under the base
            // path.
            APP_HTTP_URL_CALLBACKURL_ALIPAY_RECHARGEACTIVITY = "https://203.0.113.10:8064/notifyPayStatusapp";
        } else if (serverType == SERVER_TYPE_BETA) {
            SERVER_PLATFORM_HTTP_IP = "http://203.0.113.20:8088/chenshangban";
            APP_HTTP_URL_CALLBACKURL_ALIPAY_RECHARGEACTIVITY = "http://203.0.113.20:8088/chenshangban/notifyPayStatusapp";
        }
        // The setting "guguche.server" (a system property) points the app at a server on this machine.
        String server = System.getProperty("guguche.server");
        // A non-null property wins over the server type for both the base and the callback. The
        // callback is the property value followed by "/notifyPayStatusapp"; for a value V, the
        // register endpoint becomes V + "/app/register".
        if (server != null) {
            SERVER_PLATFORM_HTTP_IP = server;
            APP_HTTP_URL_CALLBACKURL_ALIPAY_RECHARGEACTIVITY = server + "/notifyPayStatusapp";
        }
        // Endpoints are concatenated once, not looked up on each use, so assigning
        // SERVER_PLATFORM_HTTP_IP elsewhere without going through initServerType leaves every
        // derived address pointing at the old base.
        initUrl();
    }

    /**
     * Private and called only from initServerType, so SERVER_PLATFORM_HTTP_IP is already settled
     * when it runs. Each line is plain concatenation of the base and a path starting with "/", so
     * the base must not end in "/" or the result has a doubled slash.
     */
    private static void initUrl(){

        // For a base B this yields B + "/app/register"; all other request addresses below follow
        // the same pattern.
        APP_HTTP_URL_REGISTER = SERVER_PLATFORM_HTTP_IP + "/app/register";
        // 验证码接口
        APP_HTTP_GET_SMS_CODE = SERVER_PLATFORM_HTTP_IP + "/app/v2/sendSMS";

        APP_HTTP_VALIDATEVIN = SERVER_PLATFORM_HTTP_IP + "/app/validatevin";

        APP_HTTP_USER_LOGIN = SERVER_PLATFORM_HTTP_IP + "/app/land";
        APP_HTTP_USER_QUICKLY_LOGIN = SERVER_PLATFORM_HTTP_IP + "/app/quicklyLogin";

        // 获取客服电话接口
        APP_HTTP_URL_GETCUSTOMCODE = SERVER_PLATFORM_HTTP_IP + "/app/v2/getCustomcode";
        APP_HTTP_URL_VINVALIDATE = SERVER_PLATFORM_HTTP_IP + "/app/vinValidate";
        APP_HTTP_URL_VEHICLEDIFF = SERVER_PLATFORM_HTTP_IP + "/app/vehicleDiff";
        APP_HTTP_URL_FORGETPWD = SERVER_PLATFORM_HTTP_IP + "/app/forgetpwd";
        // Unlike most endpoints, this path has no "/app" prefix.
        APP_HTTP_URL__AVERAGE_CAPITAL = SERVER_PLATFORM_HTTP_IP + "/average/capital";
        APP_HTTP_URL_FEEDBACK = SERVER_PLATFORM_HTTP_IP + "/app/feedback/save";
        APP_HTTP_URL_ZONEAPI = SERVER_PLATFORM_HTTP_IP + "/app/zoneapi";

        // 限行地区接口相关
        APP_HTTP_GETLIMITEDREGION = SERVER_PLATFORM_HTTP_IP + "/app/getLimitedRegion";
        APP_HTTP_FETCHLIMITEDINFORMATION = SERVER_PLATFORM_HTTP_IP + "/app/fetchLimitedInformation";

        APP_HTTP_INSRUANCE_COMPANIES = SERVER_PLATFORM_HTTP_IP + "/get/insurecompany";
        APP_HTTP_POST_INSRUANCE = SERVER_PLATFORM_HTTP_IP + "/app/postInsurance";
        APP_HTTP_POST_SHOWINSURANCELIST = SERVER_PLATFORM_HTTP_IP + "/app/showInsuranceList";
        APP_HTTP_BRANDS_LIST = SERVER_PLATFORM_HTTP_IP + "/app/brands";
        APP_HTTP_BRANDS_FAMILY_LIST = SERVER_PLATFORM_HTTP_IP + "/app/familylist";
        APP_HTTP_FILTERS_VEHICLE_LIST = SERVER_PLATFORM_HTTP_IP + "/app/vehicleGTOutPut";
        APP_HTTP_BRANDS_VEHICLE_LIST = SERVER_PLATFORM_HTTP_IP + "/app/vehiclelist";

        // 获取消息报告接口
        APP_HTTP_MESSAGELIST = SERVER_PLATFORM_HTTP_IP + "/app/showPushMessageList";

        //创建车首歌订单 选推购买
        APP_HTTP_VINREPORTORDER = SERVER_PLATFORM_HTTP_IP + "/app/vinreport/order";
        APP_HTTP_VINREPORT_BUY = SERVER_PLATFORM_HTTP_IP + "/app/vinreport/buy";
        // This path uses the "/app1" prefix rather than "/app", so moving it to the common prefix
        // would change the endpoint it reaches.
        APP_HTTP_SEARCHEVALULOG = SERVER_PLATFORM_HTTP_IP + "/app1/searchEvaluLog";
        APP_HTTP_VINLOGLIST = SERVER_PLATFORM_HTTP_IP + "/app/vinlogList";
        APP_HTTP_PRIZEVALIDATE = SERVER_PLATFORM_HTTP_IP + "/app/prizeValidate";

        // 获取VIP套餐接口
        APP_HTTP_URL_VIPTAOCAN = SERVER_PLATFORM_HTTP_IP + "/viptaocan";
        //  获取VIP报告详情列表
        APP_HTTP_URL_VIPDETAILTAOCAN = SERVER_PLATFORM_HTTP_IP + "/vipdetailtaocanlist";
        // 获取固固币套餐接口
        APP_HTTP_URL_GUGUBITAOCAN = SERVER_PLATFORM_HTTP_IP + "/gugubitaocan";

        // Also directly under the base; payment saving and VIP count share no prefix with the
        // "/app" endpoints.
        APP_HTTP_ALIPAYVOSAVE = SERVER_PLATFORM_HTTP_IP + "/alipayVOsave";
        APP_HTTP_VIPCOUNT = SERVER_PLATFORM_HTTP_IP + "/vipCount";

        // 获取车首歌列表接口
        APP_HTTP_VINREPORT_LIST = SERVER_PLATFORM_HTTP_IP + "/app/vinreport/list";


        APP_HTTP__ACCURATE_ISSEARCH = SERVER_PLATFORM_HTTP_IP + "/app/accurate/isSearch";
        APP_HTTP__GUGUBIUSE = SERVER_PLATFORM_HTTP_IP + "/app/gugubiUse";

        /*精准检测:提交责任官车主(APP事故车线下网点)信息接口*/
        APP_HTTP_ACCURATE_POSTENDORSEMENTS = SERVER_PLATFORM_HTTP_IP + "/app/postEndorsements";
        // An H5 page address under "/h5endorse", outside "/app", paired with the endorsement
        // submission endpoint just above.
        APP_HTTP_ACCURATE_H5ENDORSE_GETNEWS = SERVER_PLATFORM_HTTP_IP + "/h5endorse/getNews";

        APP_HTTP_SHOWENDORESMENTSLIST = SERVER_PLATFORM_HTTP_IP + "/app/showEndoresmentsList";
        // 获取砍价记录接口
        APP_HTTP_RECORDSLIST = SERVER_PLATFORM_HTTP_IP + "/app/recordsList";
        // 获取奖品列表接口
        APP_HTTP_PRIZELIST = SERVER_PLATFORM_HTTP_IP + "/app/prizeList";
        // 获取领取记录接口
        APP_HTTP_PRIZELOGLIST = SERVER_PLATFORM_HTTP_IP + "/app/prizeLogList";
        /*删除保险报告接口*/
        APP_HTTP_DELETEINSUREREPORTS = SERVER_PLATFORM_HTTP_IP + "/app/deleteinsureReports";
        APP_HTTP_CLASSNOISNEED = SERVER_PLATFORM_HTTP_IP + "/app/classNoIsNeed";
        APP_HTTP_GETMSGINFOSBYTYPE = SERVER_PLATFORM_HTTP_IP + "/app/getMsgInfosByType";
        APP_HTTP_DELETEENDORSEREPORTS = SERVER_PLATFORM_HTTP_IP + "/app/deleteEndorseReports";
        APP_HTTP_DELETEPUSHMESSAGE = SERVER_PLATFORM_HTTP_IP + "/app/deletePushMessage";

        APP_HTTP_GETSHAREURL = SERVER_PLATFORM_HTTP_IP + "/share/getShareURL";
        // These five point at static PNG files under "/static/images" on the same server, not at
        // request handlers, so they follow the base just like the API endpoints.
        APP_HTTP_IMAGES_WEBAO2 = SERVER_PLATFORM_HTTP_IP + "/static/images/webao2.png";
        APP_HTTP_IMAGES_WEZHANG2 = SERVER_PLATFORM_HTTP_IP + "/static/images/weizhang2.png";
        APP_HTTP_IMAGES_BAOXIAN2 = SERVER_PLATFORM_HTTP_IP + "/static/images/baoxian2.png";
        APP_HTTP_IMAGES_XIANQIAN2 = SERVER_PLATFORM_HTTP_IP + "/static/images/xianqian2.png";
        APP_HTTP_IMAGES_GUZHI2 = SERVER_PLATFORM_HTTP_IP + "/static/images/guzhi2.png";
        // Share link endpoint under "/app", separate from the "/share/getShareURL" address above
        // it.
        APP_HTTP_SHAREURL = SERVER_PLATFORM_HTTP_IP + "/app/newshareurl";
        //获取Banner接口
        APP_HTTP_GETBANNER = SERVER_PLATFORM_HTTP_IP + "/getBanner";

        // Password reset endpoint, distinct from the forget-password endpoint set earlier in this
        // method.
        APP_HTTP_SETNEWPWD = SERVER_PLATFORM_HTTP_IP + "/app/setNewPwd";


        // The only address in initUrl that does not start with the base, so it stays the same for
        // release, beta and the system property override.
        APP_HTTP_SHARE_APK_DOWNLOAD = "http://a.app.qq.com/o/simple.jsp?pkgname=com.renrivia.guguche_pe";
        // App logo image, served from the same static image folder as the images above.
        APP_HTTP_APPLOGO = SERVER_PLATFORM_HTTP_IP + "/static/images/applogo.png";


        // 获取最新版本接口
        APP_HTTP__GET_NEWVERSION = SERVER_PLATFORM_HTTP_IP + "/app/getlatestversion";

        APP_HTTP_CHANGEMSGSTATUS = SERVER_PLATFORM_HTTP_IP + "/app/changeMsgStatus";

        APP_HTTP_GETCREADITSTR = SERVER_PLATFORM_HTTP_IP + "/getCreaditStr";

        APP_HTTP_PAYMENTWEICHAT = SERVER_PLATFORM_HTTP_IP + "/paymentWeichat";
        // WeChat validation and count endpoints under "/app", alongside the WeChat payment
        // endpoint just above.
        APP_HTTP_WECHATVALIDATE = SERVER_PLATFORM_HTTP_IP + "/app/wechatValidate";
        APP_HTTP_ADDCOUNT = SERVER_PLATFORM_HTTP_IP + "/app/addCount";


        // 最近一次vin码检测
        APP_HTTP_LAST_SEARCH = SERVER_PLATFORM_HTTP_IP + "/app/last/search";
        // 研报类（(你可能用的着))
        APP_HTTP_YANBAO_PRODUCTINFO = SERVER_PLATFORM_HTTP_IP + "/ybTaocan";
        /*
         *精准检测：
         */
        APP_HTTP_GET_VININFO = SERVER_PLATFORM_HTTP_IP + "/app/get/vininfo";
        // Further precise-check endpoints, all under "/app", grouped with the VIN info endpoint
        // above.
        APP_HTTP_PIC_UPLOADING = SERVER_PLATFORM_HTTP_IP + "/app/pic/uploading";
        APP_HTTP_GET_ORDER = SERVER_PLATFORM_HTTP_IP + "/app/get/order";
        APP_HTTP_GET_BUY = SERVER_PLATFORM_HTTP_IP + "/app/get/buy";
        APP_HTTP_GET_LIST = SERVER_PLATFORM_HTTP_IP + "/app/get/list";


        /*转让合同模板列表*/
        APP_HTTP_CONTRACTLIST = SERVER_PLATFORM_HTTP_IP + "/app/get/contractlist";
        // Endpoint under "/app/yb", beside the report package endpoint set earlier.
        APP_HTTP_YB_CHECK = SERVER_PLATFORM_HTTP_IP + "/app/yb/check";

        // 悬浮窗广播
        APP_HTTP_GETACTIVITY = SERVER_PLATFORM_HTTP_IP + "/getActivity";
        // Nested under "/app/activity/get", unlike the base-level "/getActivity" just above it.
        APP_HTTP_GET_BULLET = SERVER_PLATFORM_HTTP_IP + "/app/activity/get/bullet";

        // 获取最新订单或者保险信息
        APP_HTTP_INSURANCEREPORTORDER = SERVER_PLATFORM_HTTP_IP + "/app/insureReport/order";
        /*保险报告详情界面 ----> 直接请求H5网页地址*/
        APP_HTTP_INSURE_H5GETREPORT = SERVER_PLATFORM_HTTP_IP + "/app/insureReport/h5getReport";
        // 获取保险报告详情接口
        APP_HTTP_INSUREREPORT_BUY = SERVER_PLATFORM_HTTP_IP + "/app/insureReport/buy";
        // 获取保险报告列表接口
        APP_HTTP_INSUREREPORT_LIST = SERVER_PLATFORM_HTTP_IP + "/app/insureReport/list";
        // Hot brand list endpoint, set apart from the brand filter endpoints set earlier.
        APP_HTTP_HOTBRANDS = SERVER_PLATFORM_HTTP_IP + "/app/hotBrands";
        /*保险报告*/
        APP_HTTP_POST_H5INSURE_GETNEWS = SERVER_PLATFORM_HTTP_IP + "/h5insure/getNews";

        // VIN详情接口
        APP_HTTP_VINDETAIL = SERVER_PLATFORM_HTTP_IP + "/app/vinDetail";
        // 快速估值接口
        APP_VALUATIONQUICKLY_EVALUPAGE = SERVER_PLATFORM_HTTP_IP + "/app/valuationQuickly/evalupagebylocation";
        // 估值相关接口
        APP_ACCURATE_VALUATIONDETAIL = SERVER_PLATFORM_HTTP_IP + "/app/accurate/valuationDetailNew";
        // 通过车型楔码获取所有地区的行情
        APP_ACCURATE_GETAVERAGETOH5 = SERVER_PLATFORM_HTTP_IP + "/app/average/getAverageToh5";

        // 参加砍价接口
        APP_HTTP_GOPRIZE = SERVER_PLATFORM_HTTP_IP + "/app/goPrize";
        /*车首歌*/
        APP_HTTP_POST_H5GET_REPORT = SERVER_PLATFORM_HTTP_IP + "/app/vinreport/h5getReport";
        // This and the configuration page below both sit under "/h5config" but reach different
        // pages, "anotherConfig" and "configPage".
        APP_HTTP_H5GET_CONFIGPAGE = SERVER_PLATFORM_HTTP_IP + "/h5config/anotherConfig";
        /*配置页面*/
        APP_HTTP_H5CONFIG_CONFIGPAGE = SERVER_PLATFORM_HTTP_IP + "/h5config/configPage";

        // This address ends in a query string with an empty "out_trade_order" value, so callers
        // must append the order number directly to it; appending a path segment would end up
        // inside the parameter value.
        APP_HTTP_CONTRACTINFO = SERVER_PLATFORM_HTTP_IP + "/app/get/contractinfo?out_trade_order=";
        /** 保险报告协议 */
        APP_HTTP_INSURERENCE_GETAGREEMENT = SERVER_PLATFORM_HTTP_IP + "/share/getAgreement";
        /** 保险报告样本*/
        APP_HTTP_INSUREEXAMPLE = SERVER_PLATFORM_HTTP_IP + "/share/insureExample";
    }
}
