/*
 * Wraps the assistant's SOAP web service. Each public static method builds a ksoap2 request named
 * after a remote operation, sends it through getResult, and turns the reply string into model
 * objects with Gson or into an int status. List and detail lookups share one cache pattern. When
 * offline, or when FunctionUtil.getOverTime reports true for a per-query key, rows come from
 * PhoneAssistantContentProvider. A request goes out only when online and the cache gave nothing;
 * after it, stored rows are replaced and the key is stamped with setOverTime. Offline with an
 * empty cache raises MyException.
 */
package com.velvitix.assistant.net;

import android.content.Context;
import android.util.Log;

import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.localdb.PhoneAssistantContentProvider;
import com.velvitix.assistant.log.MyLog;
import com.velvitix.assistant.model.AppCommentParse;
import com.velvitix.assistant.model.AppDetailParse;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.model.AppTypeItemParse;
import com.velvitix.assistant.model.KeywordParse;
import com.velvitix.assistant.model.PersonParse;
import com.velvitix.assistant.model.PictureParse;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 手机助手端的webservice实现
 */
public class PhoneAssistantWebService {
    // server 地址
    private static final String NAMESPACE = "http://webservice.assistant.example";
    /**
     * Default service address; getResult uses it unless the assistant.endpoint system property
     * supplies another one.
     */
    private static final String ENDPOINT = "http://www.assistant.example/phoneAssistant/services/phoneAssistantServer";
    /**
     * Prefix of the SOAPAction header; getResult appends the operation name, so a login call is
     * sent with this prefix followed by login.
     */
    private static final String SOAP_ACTION = "http://webservice.assistant.example/";
    /**
     * Connection timeout in milliseconds, handed to the HttpTransportSE built for every call.
     */
    private static final int timeout = 10000;// 超时10秒

    /**
     * 登陆
     */
    public static PersonParse login(String username, String password)
            throws SocketTimeoutException {
        // Every failure comes back as null, including the SocketTimeoutException thrown by
        // getResult, because the catch below takes all exceptions. A blank reply also gives null,
        // so callers of login never actually see the declared timeout.
        PersonParse personParse = new PersonParse();
        SoapObject request = new SoapObject(NAMESPACE, "login");
        request.addProperty("username", username); // 参数username,name和方法信息中的参数名一致
        request.addProperty("password", password);
        try {
            String result = getResult("login", request);
            if (result != null && !result.equals("")) {// 服务器返回结果不为空
                Type listType = new TypeToken<PersonParse>() {
                }.getType();
                Gson gson = new Gson();
                personParse = gson.fromJson(result, listType);
            } else {
                personParse = null;
            }
            if (request != null) {
                request = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            personParse = null;
        }
        return personParse;
    }

    /**
     * 获取图片 list
     */
    public static ArrayList<PictureParse> getPictureList(Context context)
            throws SocketTimeoutException, MyException {
        // Starts as an empty list so that the emptiness checks below still work when the cache
        // step is skipped.
        ArrayList<PictureParse> pictureParseList = null;
        pictureParseList = new ArrayList<PictureParse>();
        PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
                context);
        String preferencesname = "picture";
        boolean isNetwork = FunctionUtil.isNetworkAvailable(context);
        // Cached pictures are read when offline or when getOverTime reports true for the picture
        // key; otherwise the list stays empty, and that forces a request.
        if (!isNetwork || FunctionUtil.getOverTime(context, preferencesname)) {
            pictureParseList = pacp.queryPicture();
        }
        // Offline with nothing cached is the only case that throws; offline with cached rows
        // returns them as they are.
        if (!isNetwork && pictureParseList.isEmpty()) {
            throw new MyException("No network");
        } else {
            if (isNetwork) {
                // A request is made only when online and the cache produced no rows, so a
                // non-empty cache read always takes precedence over the server.
                if (pictureParseList.size() == 0) {
                    SoapObject request = new SoapObject(NAMESPACE, "getPictureList");
                    String result = getResult("getPictureList", request);
                    // Blank replies, the empty SOAP value anyType{} and the literal 0 are all
                    // treated as carrying no picture data.
                    if (result != null && !result.equals("")
                            && !result.equals("anyType{}") && !result.equals("0")) {
                        Type listType = new TypeToken<ArrayList<PictureParse>>() {
                        }.getType();
                        Gson gson = new Gson();
                        pictureParseList = gson.fromJson(result, listType);
                        // Stored pictures are replaced only when the parsed list is non-empty, so
                        // an empty server answer leaves the cached rows in place.
                        if (pictureParseList != null && pictureParseList.size() > 0) {
                            pacp.deletePicture();
                            for (PictureParse pictureParse : pictureParseList) {
                                pacp.insertPicture(pictureParse);
                            }
                        }
                    } else {
                        // A reply of 0 returns null and skips the timestamp below, so the next
                        // call asks the server again. An anyType{} reply falls through instead and
                        // returns the empty list with the key stamped.
                        if (result.equals("0")) {
                            return null;
                        }
                    }
                    // Stamps the picture key so that later getOverTime checks can route callers to
                    // the cached rows.
                    FunctionUtil.setOverTime(context, preferencesname);
                    if (request != null) {
                        request = null;
                    }
                }
            }
        }
        return pictureParseList;
    }

    /**
     * Fetches one app's detail through the getAppDetailParseByID2 operation, using the same cache
     * rule as getAppDetailParseByID. It stores the reply without resetting its install state. On a
     * blank reply it returns whatever the cache step left, which is null when the cache was not
     * read.
     */
    public static AppDetailParse getAppDetailParseByID2(long appID, Context context)
            throws SocketTimeoutException, MyException {
        AppDetailParse appDetailParse = null;
        PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
                context);
        // id stays 0 unless the cache is read; comparing it with appID decides whether the cached
        // record belongs to the requested app.
        long id = 0;
        // Per-app timestamp key, e.g. appID 42 gives AppDetail42; both detail methods read and
        // stamp the same key.
        String preferencesname = "AppDetail" + appID;
        boolean isNetwork = FunctionUtil.isNetworkAvailable(context);
        if (!isNetwork || FunctionUtil.getOverTime(context, preferencesname)) {
            appDetailParse = pacp.queryAppDetail(appID);
            id = appDetailParse.getAppID();
        }
        if (!isNetwork && appDetailParse.getAppParse() == null) {
            throw new MyException("No network");
        } else {
            if (isNetwork) {
                // Example: for appID 42 with a cached record whose id is 42, the cached record is
                // returned. When the cache was skipped, id is 0 and the server is asked.
                if (appID != id) {
                    // 网络获取
                    SoapObject request = new SoapObject(NAMESPACE,
                            "getAppDetailParseByID2");
                    request.addProperty("appID", appID);
                    String result = getResult("getAppDetailParseByID2", request);
                    if (result != null && !result.equals("")) {
                        Type listType = new TypeToken<AppDetailParse>() {
                        }.getType();
                        Gson gson = new Gson();
                        appDetailParse = gson.fromJson(result, listType);
                        if (appDetailParse != null) {
                            // Writes the fetched detail into the stored app row for this id, so
                            // later offline calls can find it.
                            pacp.updateApp(appID, appDetailParse);
                        }
                    }
                    FunctionUtil.setOverTime(context, preferencesname);
                    if (request != null) {
                        request = null;
                    }
                }
            }
        }
        return appDetailParse;
    }

    /**
     * Same cache and request flow as getAppDetailParseByID2, but calls the getAppDetailParseByID
     * operation and normalises the fetched install state before storing it.
     */
    public static AppDetailParse getAppDetailParseByID(long appID, Context context)
            throws SocketTimeoutException, MyException {
        AppDetailParse appDetailParse = null;
        PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
                context);
        long id = 0;
        String preferencesname = "AppDetail" + appID;
        boolean isNetwork = FunctionUtil.isNetworkAvailable(context);
        if (!isNetwork || FunctionUtil.getOverTime(context, preferencesname)) {
            appDetailParse = pacp.queryAppDetail(appID);
            id = appDetailParse.getAppID();
        }
        if (!isNetwork && appDetailParse.getAppParse() == null) {
            throw new MyException("No network");
        } else {
            if (isNetwork) {
                if (appID != id) {
                    // 网络获取
                    SoapObject request = new SoapObject(NAMESPACE, "getAppDetailParseByID");
                    request.addProperty("appID", appID);
                    String result = getResult("getAppDetailParseByID", request);
                    if (result != null && !result.equals("")) {
                        Type listType = new TypeToken<AppDetailParse>() {
                        }.getType();
                        Gson gson = new Gson();
                        appDetailParse = gson.fromJson(result, listType);
                        if (appDetailParse != null) {
                            // The server's install state is overwritten with the not-installed
                            // constant before caching, so the stored row carries that state rather
                            // than the server's value.
                            appDetailParse.getAppParse().setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
                            pacp.updateApp(appID, appDetailParse);
                            Log.e("AAAA","网络获取的值---------"+appDetailParse.getAppParse().getRecommNum());
                        }
                    } else {
                        // Unlike the variant above, a blank reply yields null here even if the
                        // cache step had produced a record.
                        appDetailParse = null;
                    }
                    FunctionUtil.setOverTime(context, preferencesname);
                    if (request != null) {
                        request = null;
                    }
                }
            }
        }
        return appDetailParse;
    }

    /**
     * Returns one page of comments for an app; beginPosition and number are sent as paging values,
     * and only the first page can ever come from the cache.
     */
    public static ArrayList<AppCommentParse> getAppComment(long appID,
                                                           int beginPosition, int number, Context context)
            throws SocketTimeoutException, MyException {
        ArrayList<AppCommentParse> appCommentParseList = new ArrayList<AppCommentParse>();
        PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
                context);
        String preferencesname = "appcomment" + appID;
        boolean isNetwork = FunctionUtil.isNetworkAvailable(context);
        // The cache is read only when offline and on the first page (beginPosition 0 or 1). Online
        // calls always reach the server, because the list stays empty.
        if (!isNetwork && beginPosition <= 1) {
            appCommentParseList = pacp.queryAppComment(appID);
        }
        // Offline on any later page therefore always throws, since the list was never filled.
        if (!isNetwork && appCommentParseList.isEmpty()) {
            throw new MyException("No network");
        } else {
            if (isNetwork) {
                if (appCommentParseList.size() <= 0) {
                    SoapObject request = new SoapObject(NAMESPACE, "getAppComment");
                    request.addProperty("appID", appID);
                    request.addProperty("beginPosition", beginPosition);
                    request.addProperty("number", number);
                    String result = getResult("getAppComment", request);
                    if (result != null && !result.equals("")
                            && !result.equals("anyType{}")) {
                        Type listType = new TypeToken<ArrayList<AppCommentParse>>() {
                        }.getType();
                        Gson gson = new Gson();
                        appCommentParseList = gson.fromJson(result, listType);
                        if (appCommentParseList != null
                                && appCommentParseList.size() > 0) {
                            // Each fetched page runs deleteAppComment for the app before inserting
                            // its rows, so loading a second page first clears what the first page
                            // stored.
                            pacp.deleteAppComment(appID);
                            for (AppCommentParse appCommentParse : appCommentParseList) {
                                pacp.insertAppComment(appID, appCommentParse);
                            }
                        }
                    } else {
                        // Blank or anyType{} replies give null rather than an empty list.
                        appCommentParseList = null;
                    }
                    FunctionUtil.setOverTime(context, preferencesname);
                    if (request != null) {
                        request = null;
                    }
                }
            }
        }
        return appCommentParseList;
    }

    /**
     * Stores a fetched page of apps under its category and topic ids. The first page
     * (beginPosition at most 1) first deletes the rows of that id combination; later pages only
     * insert, so paging appends. A null or empty list changes nothing.
     */
    private static void doDatabase(PhoneAssistantContentProvider pacp,
                                   ArrayList<AppParse> appParseList, long appTypeParentID,
                                   long appTypeId, long topParentID, long topID, int beginPosition) {
        if (null != appParseList && appParseList.size() > 0) {
            if (beginPosition <= 1) {
                pacp.deleteApp(appTypeParentID, appTypeId, topParentID, topID);
            }
            for (AppParse appParse : appParseList) {
                pacp.insertApp(appParse, appTypeParentID, appTypeId,
                        topParentID, topID);
            }
        }
    }

    /**
     * Walks both lists by index and writes the install state of each appList entry that differs
     * from the oldAppList entry at the same position. It requires oldAppList to hold at least as
     * many entries as appList.
     */
    private static void doDatabaseupdate(ArrayList<AppParse> oldAppList,
                                         ArrayList<AppParse> appList, PhoneAssistantContentProvider pacp) {

        if (null != appList && appList.size() > 0) {
            for (int i = 0; i < appList.size(); i++) {
                if (appList.get(i).getInstallStat() != oldAppList.get(i).getInstallStat()) {
                    pacp.updateApp(appList.get(i).getId(), appList.get(i).getInstallStat());
                }

            }
        }
    }


    /**
     * 根据某个数据主类别,数据子类别,专题父类,关键字 查找软件信息
     *
     * @param keywords       关键字
     * @param appTypeParentID 软件类别父类ID
     * @param appTypeId       软件子类ID
     * @param topParentID     软件专题父类ID
     * @param topID           软件子专题ID
     * @param beginPosition   从第几条数据开始获取
     * @param number          数据条数
     * @return ArrayList<AppParse>
     */
    public static ArrayList<AppParse> getAppListToInternet(String keywords,
                                                         long appTypeParentID, long appTypeId, long topParentID,
                                                         long topID, int beginPosition, int number, Context context)
            throws SocketTimeoutException, MyException {
        // 上网请求
        boolean isNetwork = FunctionUtil.isNetworkAvailable(context);
        // Unlike getAppList, this path never reads the cache: offline always throws, and online
        // always sends a request.
        if (!isNetwork) {
            throw new MyException("No network");
        }
        PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
                context);
        ArrayList<AppParse> appParseList = new ArrayList<AppParse>();
        SoapObject request = new SoapObject(NAMESPACE, "getAppList");
        request.addProperty("keywords", keywords);
        request.addProperty("appTypeParentID", appTypeParentID);
        request.addProperty("appTypeId", appTypeId);
        request.addProperty("topParentID", topParentID);
        request.addProperty("topID", topID);
        request.addProperty("beginPosition", beginPosition);

        // The number argument is not sent; every request from this method asks for 100 rows.
        request.addProperty("number", 100);

        String result = getResult("getAppList", request);
        if (result != null && !result.equals("")
                && !result.equals("anyType{}")) {
            Type listType = new TypeToken<ArrayList<AppParse>>() {
            }.getType();
            Gson gson = new Gson();
            appParseList = gson.fromJson(result, listType);
            // The page is stored as received. Unlike getAppList, its install state is neither
            // reset nor merged with download and install data.
            doDatabase(pacp, appParseList, appTypeParentID, appTypeId,
                    topParentID, topID, beginPosition);
            pacp = null;
        } else {
            // Blank or anyType{} replies give null.
            appParseList = null;
        }
        if (request != null) {
            request = null;
        }
        return appParseList;


    }

    /**
     * 根据某个数据主类别,数据子类别,专题父类,关键字 查找软件信息
     *
     * @param keywords       关键字
     * @param appTypeParentID 软件类别父类ID
     * @param appTypeId       软件子类ID
     * @param topParentID     软件专题父类ID
     * @param topID           软件子专题ID
     * @param beginPosition   从第几条数据开始获取
     * @param number          数据条数
     * @return ArrayList<AppParse>
     */
    public static ArrayList<AppParse> getAppList(String keywords,
                                                 long appTypeParentID, long appTypeId, long topParentID,
                                                 long topID, int beginPosition, int number, Context context)
            throws SocketTimeoutException, MyException {
        // Starts empty so that, when the cache step is skipped, the size check below forces a
        // request.
        ArrayList<AppParse> appParseList = new ArrayList<AppParse>();
        // appDownloadList, appupdateList and resApps hold the successive stages of the state merge
        // further down; resApps is the final merged list.
        ArrayList<AppParse> appDownloadList = null;
        ArrayList<AppParse> appupdateList = null;
        ArrayList<AppParse> resApps = null;
        SoapObject request = null;
        PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
                context);
        // Timestamp key joining the four ids after app, e.g. ids 1, 2, 3, 4 give app1234; with
        // keywords chat the key becomes appchat1234.
        String preferencesname = "app" + appTypeParentID + appTypeId
                + topParentID + topID;
        if (keywords != null && !keywords.equals("")) {
            preferencesname = "app" + keywords + appTypeParentID + appTypeId
                    + topParentID + topID;
        }
        boolean isNetwork = FunctionUtil.isNetworkAvailable(context);
        boolean isOvertime = FunctionUtil.getOverTime(context, preferencesname);
        // Only an empty keyword on the first page may use the cache. A null keyword fails the
        // "".equals test and, like any search text, goes to the server whenever online.
        if ((!isNetwork || isOvertime) && "".equals(keywords) && beginPosition <= 1) {
            appParseList = pacp.queryApp(appTypeParentID, appTypeId, topParentID,
                    topID);
        }
        // Offline with a search keyword or a later page throws, because the list was never filled
        // from the cache.
        if (!isNetwork && appParseList.isEmpty()) {
            throw new MyException("No network");
        } else {
            if (isNetwork) {
                if (appParseList.size() <= 0) {
                    request = new SoapObject(NAMESPACE, "getAppList");
                    request.addProperty("keywords", keywords);
                    request.addProperty("appTypeParentID", appTypeParentID);
                    request.addProperty("appTypeId", appTypeId);
                    request.addProperty("topParentID", topParentID);
                    request.addProperty("topID", topID);
                    request.addProperty("beginPosition", beginPosition);

                    // Unlike getAppListToInternet, the caller's number is sent as given.
                    request.addProperty("number", number);

                    String result = getResult("getAppList", request);
                    if (result != null && !result.equals("")
                            && !result.equals("anyType{}")) {
                        try {
                            Type listType = new TypeToken<ArrayList<AppParse>>() {
                            }.getType();
                            Gson gson = new Gson();
                            appParseList = gson.fromJson(result, listType);
                            // Any positive install state in the reply is reset to the
                            // not-installed constant; the real state is filled in from local
                            // download and install data further down.
                            for (AppParse app : appParseList) {
                                if (app.getInstallStat() > 0) {
                                    app.setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            // A parse error leaves the list as it was, which is empty on this
                            // path. doDatabase then stores nothing, but the key below is still
                            // stamped.
                            MyLog.e("assistant_log", "getAppList  Gson 解析错误");
                            e.printStackTrace();
                        }
                        // The key is stamped before storing. A blank or anyType{} reply skips
                        // both, returns the empty list, and leaves the next call to ask again.
                        FunctionUtil.setOverTime(context, preferencesname);
                        doDatabase(pacp, appParseList, appTypeParentID, appTypeId,
                                topParentID, topID, beginPosition);

                    }
                }
            }
        }

        // Merges the list with local state in three passes: downloads, installed packages, then
        // upgradable apps. Each pass builds a new list in the same order, with every app added
        // exactly once. Any exception here is printed and swallowed, and the finally block still
        // runs.
        try {
            //增加已经下载的应该的显示状态
            if (null != appParseList && appParseList.size() > 0) {
                // ConstantUtil.shengjiAppList is a shared static list, read here by reference;
                // apps whose id appears in it are marked upgradable in the third pass.
                if (ConstantUtil.shengjiAppList != null) {
                    appupdateList = ConstantUtil.shengjiAppList;
                }
                ArrayList<AppParse> installAppList = ConstantUtil.getInstalledAppList(context);
                ArrayList<AppParse> dAppList = ConstantUtil.getDownloadAppList(pacp);
                // When no download rows exist, the fetched list is passed to the next pass
                // unchanged.
                if (null != dAppList && dAppList.size() > 0) {
                    appDownloadList = new ArrayList<AppParse>();
                    for (AppParse app : appParseList) {
                        boolean iflag = true;
                        for (AppParse dapp : dAppList) {
                            if (dapp.getId() != app.getId()) {
                                continue;
                            } else {
                                // A download still marked as downloading is shown as paused; any
                                // other download state is copied as is, together with the local
                                // file path and size.
                                if (ConstantUtil.INSTALLSTAT_DOWNLOADING == dapp.getInstallStat()) {
                                    app.setInstallStat(ConstantUtil.INSTALLSTAT_PAUSE);
                                } else {
                                    app.setInstallStat(dapp.getInstallStat());
                                }

                                app.setLocalUrl(dapp.getLocalUrl());
                                app.setLocalSize(dapp.getLocalSize());
                                appDownloadList.add(app);
                                iflag = false;
                                break;

                            }
                        }
                        // Apps with no matching download row are kept unchanged, so the order and
                        // count match appParseList.
                        if (iflag) {
                            appDownloadList.add(app);

                        }
                    }
                } else {
                    appDownloadList = appParseList;
                }
                ArrayList<AppParse> appdownInstallList = null;

                //更新已安装的软件状态本地信息
                if (null != installAppList && installAppList.size() > 0) {
                    appdownInstallList = new ArrayList<AppParse>();
                    for (AppParse apParse : appDownloadList) {
                        boolean sflag = true;
                        boolean isdelete = false;
                        // An app already marked as install-finished is flagged for removal unless
                        // a matching installed package is found below.
                        if (apParse.getInstallStat() == ConstantUtil.INSTALLSTAT_INSTALLFINISH) {
                            isdelete = true;
                        }
                        //验证有个包有问题就直接跳过下面处理
                        if (!"".equals(apParse.getPackageName()) && null != apParse.getPackageName()) {
                            if (!"com.TALREVEL.phoneAssistant".equalsIgnoreCase(apParse.getPackageName())) {
                                sflag = true;
                                //判断如果是本地个人助手是不进行这个节点的赋值操作
                                for (AppParse installParse : installAppList) {
                                    //本地没有就跳过本次循环
                                    String installPackid = installParse.getPackageName().trim();

                                    if (null == installPackid && "".equals(installPackid)) {
                                        continue;
                                    } else if (apParse.getPackageName().trim().equalsIgnoreCase(installPackid)) {
                                        //本地有进行匹配，包名相等就赋值本地地址跟状态
                                        apParse.setInstallStat(ConstantUtil.INSTALLSTAT_INSTALLFINISH);
                                        // Package names are compared trimmed and
                                        // case-insensitively. A match marks the app finished,
                                        // copies the installed local path, and clears both flags
                                        // so the app is added only here.
                                        apParse.setLocalUrl(installParse.getLocalUrl());
                                        appdownInstallList.add(apParse);
                                        sflag = false;
                                        isdelete = false;
                                        break;

                                    }

                                }

                            }
                        }

                        //本地缓存数据跟本地安装的软件不一致就取消显示
                        if (isdelete) {
                            // A finished app with no matching installed package is reset to
                            // not-installed and its download row is deleted, keeping the list
                            // consistent with the installed-app list.
                            apParse.setInstallStat(ConstantUtil.INSTALLSTAT_NOINSTALLSTAT);
                            pacp.deleteDownloadApp(apParse.getId());

                        }
                        if (sflag) {
                            appdownInstallList.add(apParse);

                        }
                    }

                } else {
                    // Without an installed-app list, the download pass result goes on unchanged,
                    // and no download row is deleted.
                    appdownInstallList = appDownloadList;
                }

                //将可以升级的应用标记为可更新状态
                if (null != appupdateList && appupdateList.size() > 0) {
                    // Ids found in the upgrade list override any earlier state with the can-update
                    // constant.
                    resApps = new ArrayList<AppParse>();
                    for (AppParse apParse : appdownInstallList) {
                        boolean sflag = true;
                        for (AppParse shengjiParse : appupdateList) {

                            if (apParse.getId() == shengjiParse.getId()) {
                                apParse.setInstallStat(ConstantUtil.INSTALLSTAT_CANUPDATE);
                                resApps.add(apParse);
                                sflag = false;
                                break;
                            }

                        }
                        if (sflag) {
                            resApps.add(apParse);
                        }

                    }
                } else {
                    resApps = appdownInstallList;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            // Runs even after a swallowed exception. It writes to the provider any install state
            // that differs by position between the fetched list and the merged list, and does
            // nothing while resApps is still null.
            doDatabaseupdate(appParseList, resApps, pacp);
            if (request != null) {
                request = null;
            }
        }
        // The merged list is returned when non-empty; otherwise the fetched list is returned,
        // which covers an empty result and a merge that failed before building resApps.
        if (null != resApps && !resApps.isEmpty()) {

            return resApps;

        }


        return appParseList;
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in the default time zone; its only caller
     * is the failure log line in getResult.
     */
    private static String parseString(Long l) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(parseDate(l));
    }

    /**
     * Wraps epoch milliseconds in a Date so that parseString can format it.
     */
    private static Date parseDate(Long l) {
        Date date = new Date();
        date.setTime(l);
        return date;
    }

    /**
     * 根据主类别ID 查找软件信息子类别
     *
     * @param appTypeParentID 数据主类别ID
     * @return ArrayList<AppTypeItemParse>
     */
    public static ArrayList<AppTypeItemParse> getAppTypeItemList(
            long appTypeParentID, Context context)
            throws SocketTimeoutException, MyException {
        ArrayList<AppTypeItemParse> appTypeItemParseList = new ArrayList<AppTypeItemParse>();
        PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
                context);
        // Timestamp key per parent category, e.g. appTypeParentID 5 gives apptype5.
        String preferencesname = "apptype" + appTypeParentID;
        boolean isNetwork = FunctionUtil.isNetworkAvailable(context);
        if (!isNetwork || FunctionUtil.getOverTime(context, preferencesname)) {
            appTypeItemParseList = pacp.queryType(appTypeParentID);
        }
        if (!isNetwork && appTypeItemParseList.isEmpty()) {
            throw new MyException("No network");
        } else {
            if (isNetwork) {
                if (appTypeItemParseList.size() <= 0) {
                    SoapObject request = new SoapObject(NAMESPACE, "getAppTypeItemList");
                    request.addProperty("appTypeParentID", appTypeParentID);
                    String result = getResult("getAppTypeItemList", request);
                    if (result != null && !result.equals("")
                            && !result.equals("anyType{}")) {

                        Type listType = new TypeToken<ArrayList<AppTypeItemParse>>() {
                        }.getType();
                        Gson gson = new Gson();
                        try {
                            // A parse error keeps the empty list, so the stored sub-types stay
                            // untouched while the key is still stamped.
                            appTypeItemParseList = gson.fromJson(result, listType);
                        } catch (JsonSyntaxException e) {
                            MyLog.e("assistant_log", "getAppTypeItemList  Gson 解析错误" + result);
                            e.printStackTrace();
                        }
                        if (appTypeItemParseList != null
                                && appTypeItemParseList.size() > 0) {
                            // The stored sub-types of this parent are replaced only when the
                            // server sent at least one.
                            pacp.deleteType(appTypeParentID);
                            for (AppTypeItemParse appTypeItemParse : appTypeItemParseList) {
                                pacp.insertType(appTypeParentID,
                                        appTypeItemParse);
                            }
                        }
                        FunctionUtil.setOverTime(context, preferencesname);
                    } else {
                        // Blank or anyType{} replies give null; the key is stamped only after a
                        // non-blank reply.
                        appTypeItemParseList = null;
                    }
                    if (request != null) {
                        request = null;
                    }
                }
            }
        }
        return appTypeItemParseList;
    }

    /**
     * 修改用户信息
     *
     * @param password 密码
     * @param realname 真实名称
     * @param nickname 昵称
     * @param icon     头像
     * @param sex      性别
     * @param birthdate 生日
     * @param place    地区
     */
    public static PersonParse changePersonInfo(long id, String password,
                                               String realname, String nickname, String icon, int sex,
                                               String birthdate, String place, String iconEnd)
            throws SocketTimeoutException {
        // Sends every profile field, the password included, in one request. A blank reply gives
        // null, and any other reply is parsed into the updated person.
        PersonParse personParse = new PersonParse();

        SoapObject request = new SoapObject(NAMESPACE, "changePersonInfo");
        request.addProperty("id", id);
        request.addProperty("password", password);// 密码
        request.addProperty("realname", realname);// 真实名称
        request.addProperty("nickname", nickname);// 昵称
        request.addProperty("icon", icon);// 头像Url
        request.addProperty("sex", sex); // 性别
        request.addProperty("birthdate", birthdate);// 生日
        request.addProperty("place", place);// 所在地
        // iconEnd goes out under the lower-case property name iconend.
        request.addProperty("iconend", iconEnd);

        String result = getResult("changePersonInfo", request);
        if (result != null && !result.equals("")) // 结果不空
        {
            Type listType = new TypeToken<PersonParse>() {
            }.getType();
            Gson gson = new Gson();
            personParse = gson.fromJson(result, listType);
        } else {
            personParse = null;
        }

        if (request != null) {
            request = null;
        }
        return personParse;
    }

    /**
     * @param id       用户ID
     * @param username 用户名
     */
    public static PersonParse bindUsername(long id, String username, String password, int type)
            throws SocketTimeoutException {
        // Binds a username and password to the user id, passing type through unchanged; blank and
        // anyType{} replies give null.
        PersonParse personParse = new PersonParse();

        SoapObject request = new SoapObject(NAMESPACE, "bindUsername");
        request.addProperty("id", id);
        request.addProperty("username", username);// 用户名
        request.addProperty("password", password);// 下载密码
        request.addProperty("type", type); // 类型

        String result = getResult("bindUsername", request);
        if (result != null && !result.equals("") && !result.equals("anyType{}")) // 结果不空
        {
            Type listType = new TypeToken<PersonParse>() {
            }.getType();
            Gson gson = new Gson();
            personParse = gson.fromJson(result, listType);
        } else {
            personParse = null;
        }

        if (request != null) {
            request = null;
        }
        return personParse;
    }

    /**
     * Returns the reply parsed as an int, with a null reply mapped to 1; the reply must be a plain
     * integer string, or parseInt throws NumberFormatException.
     */
    public static int getPassword(String username) throws SocketTimeoutException {
        SoapObject request = new SoapObject(NAMESPACE, "getPassword");
        request.addProperty("username", username);

        String result = getResult("getPassword", request);
        if (result == null)

            result = "1";

        if (request != null) {// 关闭连接对象
            request = null;
        }
        return Integer.parseInt(result);
    }

    /**
     * 用户密码修改
     *
     * @param id          用户ID
     * @param oldpassword 原密码
     * @param password    新密码
     */
    public static int changepwd(long id, String oldpassword, String password)
            throws SocketTimeoutException {

        // Follows the same int-status pattern as getPassword: a null reply becomes 1, and anything
        // else must parse as an int.
        SoapObject request = new SoapObject(NAMESPACE, "changepwd");
        request.addProperty("id", id);
        request.addProperty("oldpassword", oldpassword);// 原密码
        request.addProperty("password", password);// 新密码

        String result = getResult("changepwd", request);
        if (result == null)

            result = "1";

        if (request != null) {// 关闭连接对象
            request = null;
        }
        return Integer.parseInt(result);
    }

    /**
     * 意见反馈
     */
    public static int setFeedBack(long userID, String remark,
                                  String terminaltype, String imei, String usertag, String telnum)
            throws SocketTimeoutException {
        // Sends the feedback text together with device and user identifiers, and returns the
        // parsed status, with null mapped to 1.
        SoapObject request = new SoapObject(NAMESPACE, "setFeedBack");
        request.addProperty("userID", userID);
        request.addProperty("remark", remark);
        request.addProperty("terminaltype", terminaltype);
        request.addProperty("imei", imei);
        request.addProperty("usertag", usertag);
        request.addProperty("telnum", telnum);

        String result = getResult("setFeedBack", request);
        if (result == null)

            result = "1";

        if (request != null) {// 关闭连接对象
            request = null;
        }
        return Integer.parseInt(result);
    }

    /**
     * 应用下写评论
     */
    public static int setAppComment(long appid, long userID, int grade,
                                    String remark) throws SocketTimeoutException {

        // This overload sends the app id under the lower-case name appid, while the later overload
        // uses appID; both call the same setAppComment operation.
        SoapObject request = new SoapObject(NAMESPACE, "setAppComment");
        request.addProperty("appid", appid);
        request.addProperty("userID", userID);
        request.addProperty("grade", grade);
        request.addProperty("remark", remark);
        String result = null;
        try {
            result = getResult("setAppComment", request);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new SocketTimeoutException();
        }

        if (result == null)

            result = "1";

        if (request != null) {// 关闭连接对象
            request = null;
        }
        return Integer.parseInt(result);
    }

    /**
     * 获取关键字列表
     */
    public static ArrayList<KeywordParse> getKeywordList(Context context)
            throws SocketTimeoutException, MyException {
        ArrayList<KeywordParse> keywordList = new ArrayList<KeywordParse>();
        PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
                context);
        String preferencesname = "keyword";
        boolean isNetwork = FunctionUtil.isNetworkAvailable(context);
        // Cached keywords are read when offline or when getOverTime reports true for the keyword
        // key.
        if (!isNetwork || FunctionUtil.getOverTime(context, preferencesname)) {
            keywordList = pacp.queryKeyword();
        }
        if (!isNetwork && keywordList.isEmpty()) {
            throw new MyException("No network");
        } else {
            if (isNetwork) {
                if (keywordList.size() <= 0) {
                    SoapObject request = new SoapObject(NAMESPACE, "getKeywordList");
                    String result = getResult("getKeywordList", request);
                    if (result != null && !result.equals("")
                            && !result.equals("anyType{}")) {
                        Type listType = new TypeToken<ArrayList<KeywordParse>>() {
                        }.getType();
                        Gson gson = new Gson();
                        keywordList = gson.fromJson(result, listType);
                        // Keywords are replaced as a whole only when the server returns at least
                        // one.
                        if (keywordList != null && keywordList.size() > 0) {
                            pacp.deleteKeyword();
                            for (KeywordParse keywordParse : keywordList) {
                                pacp.insertKeyword(keywordParse);
                            }
                        }
                        FunctionUtil.setOverTime(context, preferencesname);
                    } else {
                        // Blank or anyType{} replies give null; the key is stamped only after a
                        // usable reply.
                        keywordList = null;
                    }
                    if (request != null) {
                        request = null;
                    }
                }
            }
        }
        return keywordList;
    }

    /**
     * 用户软件使用次数
     */
    public static int setSoftLog(long appID, long userID, String terminaltype,
                                 String imei, String sysversion, String usertag, String telnum,
                                 long channel_number) throws SocketTimeoutException {

        // Calls the setSoftLog1 operation; channel_number goes out under the property name source.
        SoapObject request = new SoapObject(NAMESPACE, "setSoftLog1");
        request.addProperty("appID", appID);
        request.addProperty("userID", userID);
        request.addProperty("terminaltype", terminaltype);
        request.addProperty("imei", imei);
        request.addProperty("sysversion", sysversion);
        request.addProperty("usertag", usertag);
        request.addProperty("telnum", telnum);
        request.addProperty("source", channel_number);

        String result = getResult("setSoftLog1", request);
        Log.e("setSoftLog result", result);
        if (result == null)

            result = "1";

        if (request != null) {// 关闭连接对象
            request = null;
        }
        return Integer.parseInt(result);
    }

    /**
     * 设置软件推荐次数
     */
    public static int setRecommNum(long appID, long userID, int type, int recommNum, Context context)
            throws SocketTimeoutException {

        // Only appID, userID and type are sent. recommNum is used solely for the local update
        // below.
        SoapObject request = new SoapObject(NAMESPACE, "setRecommNum");
        request.addProperty("appID", appID);
        request.addProperty("userID", userID);
        request.addProperty("type", type);

        String result = getResult("setRecommNum", request);
        if (result == null)

            result = "1";
        // Only an exact reply of 0 writes the new count to the stored app row; any other reply,
        // including the mapped 1, leaves it alone.
        if (result.equals("0")) {
            PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(context);
            pacp.updateApp(appID, type, recommNum);
        }


        if (request != null) {// 关闭连接对象
            request = null;
        }
        return Integer.parseInt(result);
    }

    /**
     * 在线看图查看
     */
    public static int setPictureClick(long pictureID, long userID,
                                      String terminaltype, String imei, String sysversion,
                                      String usertag, String telnum) throws SocketTimeoutException {

        // Reports a picture view with device identifiers, using the same int-status handling as
        // the other reporting calls.
        SoapObject request = new SoapObject(NAMESPACE, "setPictureClick");
        request.addProperty("pictureID", pictureID);
        request.addProperty("userID", userID);
        request.addProperty("terminaltype", terminaltype);
        request.addProperty("imei", imei);
        request.addProperty("sysversion", sysversion);
        request.addProperty("usertag", usertag);
        request.addProperty("telnum", telnum);

        String result = getResult("setPictureClick", request);
        if (result == null)

            result = "1";

        if (request != null) {// 关闭连接对象
            request = null;
        }
        return Integer.parseInt(result);
    }

    /**
     * 获取个人助手是否需要更新
     */
    public static AppParse getCanUpdateVelvitix(int versionCode, long flag,
                                               Context context) throws SocketTimeoutException, MyException {
        // Starts as an empty AppParse. The caller gets this object when versionCode is not
        // positive, in which case no request is made, or when the reply fails to parse.
        AppParse appParse = new AppParse();
        SoapObject request = null;
        boolean isNetwork = FunctionUtil.isNetworkAvailable(context);
        Gson gson = new Gson();
        Type listType = new TypeToken<AppParse>() {
        }.getType();
        // This check has no cache, so offline always throws.
        if (!isNetwork) {
            throw new MyException("No network");
        } else {
            if (versionCode > 0) {
                // The remote operation is getCanUpdateFirstte1 with versionCode and flag; blank or
                // anyType{} replies give null.
                request = new SoapObject(NAMESPACE, "getCanUpdateFirstte1");
                request.addProperty("versionCode", versionCode);
                request.addProperty("flag", flag);
                String result = getResult("getCanUpdateFirstte1", request);
                if (result != null && !result.equals("")
                        && !result.equals("anyType{}")) {
                    try {
                        appParse = gson.fromJson(result, listType);
                    } catch (JsonSyntaxException e) {
                        MyLog.e("assistant_log", "getCanUpdateVelvitix  Gson 解析错误");
                        e.printStackTrace();
                    }
                } else {
                    appParse = null;
                }

            }
            if (request != null) {
                request = null;
            }
        }
        return appParse;
    }

    /**
     * 往服务器传已安装APP,返回所有后台可以更新的APP(6)
     */
    public static ArrayList<AppParse> getCanUpdateAppList(
            ArrayList<AppParse> appparseList, Context context)
            throws SocketTimeoutException, MyException {
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<AppParse>>() {
        }.getType();
        // The caller's app list is serialized into one JSON string and sent as a single request
        // property.
        String localAppList = gson.toJson(appparseList, listType);
        ArrayList<AppParse> appParseList = new ArrayList<AppParse>();
        PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(
                context);
        String preferencesname = "appcanupdate";
        boolean isNetwork = FunctionUtil.isNetworkAvailable(context);
        boolean isOvertime = FunctionUtil.getOverTime(context, preferencesname);
        // Cached can-update rows are used when offline or when getOverTime reports true for the
        // appcanupdate key.
        if (!isNetwork || isOvertime) {
            appParseList = pacp.queryCanUpdateApp(ConstantUtil.INSTALLSTAT_CANUPDATE);
            Log.d("assistant_debug", "appParseList---查本地数据库--=" + appParseList.size());
        }
        if (!isNetwork && appParseList.isEmpty()) {
            throw new MyException("No network");
        } else {
            if (isNetwork) {
                if (appParseList.size() == 0) {
                    SoapObject request = new SoapObject(NAMESPACE, "getCanUpdateAppList");
                    request.addProperty("localAppList", localAppList);
                    String result = getResult("getCanUpdateAppList", request);
                    if (result != null && !result.equals("")
                            && !result.equals("anyType{}")) {
                        try {
                            appParseList = gson.fromJson(result, listType);
                        } catch (JsonSyntaxException e) {
                            MyLog.e("assistant_log",
                                    "getCanUpdateAppList  Gson 解析错误");
                            e.printStackTrace();
                        }
                        // A parse error leaves the list empty, so nothing below runs, but the key
                        // is still stamped.
                        if (appParseList.size() > 0) {
                            // Old can-update rows are cleared first. Ignored ids are then read, so
                            // matching apps are neither stored nor returned.
                            pacp.deleteCanUpdateAppByInstall(ConstantUtil.INSTALLSTAT_CANUPDATE);
                            ArrayList<AppParse> ignorelists = pacp
                                    .queryCanUpdateApp(ConstantUtil.INSTALLSTAT_IGNORE);
                            // Iterates over a copy because matching apps are removed from
                            // appParseList inside the loop. Example: the server returns ids 7 and
                            // 9 and id 9 is ignored, so only 7 is inserted and returned.
                            for (AppParse appParse : new ArrayList<AppParse>(appParseList)) {
                                if (ignorelists != null
                                        && !ignorelists.isEmpty()) {
                                    for (AppParse ignoreParse : ignorelists) {
                                        if (appParse.getId() == ignoreParse
                                                .getId())
                                            appParseList.remove(appParse);
                                    }
                                    if (appParseList.contains(appParse))
                                        pacp.insertCanupdateApp(appParse, 0);
                                } else {
                                    pacp.insertCanupdateApp(appParse, 0);
                                }
                            }

                        }
                        FunctionUtil.setOverTime(context, preferencesname);
                    } else {
                        // Blank or anyType{} replies give null.
                        appParseList = null;
                    }
                    if (request != null) {
                        request = null;
                    }
                }
            }
        }
        return appParseList;
    }

    /**
     * 对已快下载的表中 应用更新状态信息
     */
    public static ArrayList<AppParse> compareAppList(ArrayList<AppParse> appParseList, Context context) {
        // Reconciles a server list of upgradable apps with the stored can-update rows, modifying
        // appParseList in place. It returns the leftover server apps followed by the stored rows.
        PhoneAssistantContentProvider pacp = new PhoneAssistantContentProvider(context);
        ArrayList<AppParse> appList = pacp.queryCanUpdateApp(ConstantUtil.INSTALLSTAT_CANUPDATE);
        AppParse appParseTmp = null;
        if (null != appList && appList.size() > 0) {
            for (AppParse storedParse : appList) {
                boolean flag = false;
                // Matches by id. A match refreshes the stored row's state, copies version and size
                // onto it, and removes the server entry; i-- keeps the next entry from being
                // skipped.
                for (int i = 0; i < appParseList.size(); i++) {
                    if (appParseList.get(i).getId() == storedParse.getId()) {
                        pacp.updateAppState(storedParse.getId(), ConstantUtil.INSTALLSTAT_CANUPDATE);
                        flag = true;
                        storedParse.setVersion(appParseList.get(i).getVersion());
                        storedParse.setAppSize(appParseList.get(i).getAppSize());
                        appParseList.remove(i);
                        i--;
                    } else {
                        // appParseTmp ends up as the last non-matching server entry seen; if this
                        // scan finds none, it keeps its value from an earlier stored row.
                        appParseTmp = appParseList.get(i);
                    }
                }
                // When this stored row had no match, that last non-matching server entry is
                // inserted with its local version.
                if (!flag && null != appParseTmp) {
                    appParseTmp.setCurrentVersion(FunctionUtil.getLocalAppVersion(context,
                            appParseTmp.getPackageName()));
                    pacp.insertCanupdateApp(appParseTmp, 0);

                }
                // 为剩余的服务器端数据设置本地版本号
                for (AppParse appParse : appParseList) {
                    appParse.setCurrentVersion(FunctionUtil.getLocalAppVersion(context,
                            appParse.getPackageName()));
                }

            }
        } else {
            // With no stored rows, every server entry gets its local version and is inserted.
            for (AppParse appParse : appParseList) {
                appParse.setCurrentVersion(FunctionUtil.getLocalAppVersion(context,
                        appParse.getPackageName()));
                pacp.insertCanupdateApp(appParse, 0);
            }
        }
        // Example: stored [A] and server [A, B] leave appParseList as [B] and A updated in place,
        // so the result is [B, A].
        appList.addAll(0, appParseList);
        return appList;
    }

    /**
     * 提交软件安装量
     */
    public static int submitAppInstallNumber(long userID, long appID,
                                             String softname, String mobileType, String imei,
                                             String telnum, String address, String version,
                                             String androidsys, String fromMarket)
            throws SocketTimeoutException {
        // Reports an install through the setInstallLog operation, returning the parsed status with
        // null mapped to 1.
        SoapObject request = new SoapObject(NAMESPACE, "setInstallLog");
        request.addProperty("userID", userID);
        request.addProperty("appID", appID);
        request.addProperty("softname", softname);
        request.addProperty("mobileType", mobileType);
        request.addProperty("imei", imei);
        request.addProperty("telnum", telnum);
        request.addProperty("address", address);
        request.addProperty("version", version);
        request.addProperty("androidsys", androidsys);
        request.addProperty("fromMarket", fromMarket);
        String result = getResult("setInstallLog", request);
        if (result == null) {
            result = "1";
        }
        if (request != null) {
            request = null;
        }
        return Integer.parseInt(result);
    }

    public static int sendRandomCode(String mobileno, String randomCode)
            throws SocketTimeoutException {
        // Sends a phone number and a code supplied by the caller; the reply is parsed as the int
        // status.
        SoapObject request = new SoapObject(NAMESPACE, "sendRandomCode");
        request.addProperty("mobileno", mobileno);
        request.addProperty("randomCode", randomCode);
        String result = getResult("sendRandomCode", request);
        if (result == null)

            result = "1";

        if (request != null) {// 关闭连接对象
            request = null;
        }
        return Integer.parseInt(result);
    }

    // 评论
    public static int setAppComment(long appID, long userID, String remark,
                                    int grade) throws SocketTimeoutException {

        // Overload taking remark before grade; it sends the id as appID, unlike the earlier
        // overload's appid.
        SoapObject request = new SoapObject(NAMESPACE, "setAppComment");
        request.addProperty("appID", appID);
        request.addProperty("userID", userID);
        request.addProperty("remark", remark);
        request.addProperty("grade", grade);
        String result = getResult("setAppComment", request);
        if (result == null)

            result = "1";

        if (request != null) {// 关闭连接对象
            request = null;
        }
        return Integer.parseInt(result);
    }

    /**
     * 获取网络结果
     */
    private static String getResult(String methodname, SoapObject request)
            throws SocketTimeoutException {
        String result = "0";
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);

        // With dotNet false, ksoap2 serializes parameters without its .NET-specific handling.
        envelope.dotNet = false;
        envelope.bodyOut = request;
        envelope.setOutputSoapObject(request);
        // A new transport with the 10-second timeout is built per call, and the assistant.endpoint
        // system property can replace the default address.
        HttpTransportSE transport = new HttpTransportSE(System.getProperty("assistant.endpoint", ENDPOINT), timeout); // 取得服务地址
        SoapObject body = null;
        try {
            transport.call(SOAP_ACTION + methodname, envelope); // 调用WebService
            body = (SoapObject) envelope.bodyIn;
            // Only the first property of the response body is used, converted to a string; callers
            // treat the string anyType{} as an empty reply.
            result = body.getProperty(0).toString();

        } catch (Exception e) {
            // Every failure, whether a timeout, a SOAP fault or a body of another type, is logged
            // with a timestamp and rethrown as a plain SocketTimeoutException, so callers cannot
            // tell these cases apart.
            e.printStackTrace();
            MyLog.i("assistant_log", methodname + " SocketTimeoutException  ="
                    + parseString(System.currentTimeMillis()));
            throw new SocketTimeoutException();
        }
        return result;
    }

    // 预加载各分类的应用列表
    public static void loadInternetAppData(final Context context) {
        // Runs on the shared ConstantUtil.getWebDataPool executor, so the caller returns
        // immediately.
        ConstantUtil.getWebDataPool.submit(new Runnable() {
            @Override
            public void run() {
                // Loads only when the isdownLoadData flag is set or getOverTime reports false for
                // the InitAllData key.
                if (ConstantUtil.isdownLoadData
                        || !FunctionUtil.getOverTime(context, "InitAllData")) {
                    try {
                        // Each call fetches the first page of one ranking board across all
                        // categories with an empty keyword, so getAppList may answer from the
                        // cache and stores any page it fetches.
                        getAppList("", ConstantUtil.TYPE_ALL_PARENT, ConstantUtil.TYPE_ALL_ITEM, ConstantUtil.TOP_NECESSARY_PARENT, ConstantUtil.TOP_NECESSARY_ITEM, 1, ConstantUtil.TOP_NUM, context);
                        getAppList("", ConstantUtil.TYPE_ALL_PARENT, ConstantUtil.TYPE_ALL_ITEM, ConstantUtil.TOP_HOTSELL_PARENT, ConstantUtil.TOP_HOTSELL_ITEM, 1, ConstantUtil.TOP_NUM, context);
                        getAppList("", ConstantUtil.TYPE_ALL_PARENT, ConstantUtil.TYPE_ALL_ITEM, ConstantUtil.TOP_USERRECOMMEND_PARENT, ConstantUtil.TOP_USERRECOMMEND_ITEM, 1, ConstantUtil.TOP_NUM, context);
                        getAppList("", ConstantUtil.TYPE_ALL_PARENT, ConstantUtil.TYPE_ALL_ITEM, ConstantUtil.TOP_FASTESTRISE_PARENT, ConstantUtil.TOP_FASTESTRISE_ITEM, 1, ConstantUtil.TOP_NUM, context);
                        getAppList("", ConstantUtil.TYPE_ALL_PARENT, ConstantUtil.TYPE_ALL_ITEM, ConstantUtil.TOP_GAMEBOARD_PARENT, ConstantUtil.TOP_GAMEBOARD_ITEM, 1, ConstantUtil.TOP_NUM, context);
                        getAppList("", ConstantUtil.TYPE_ALL_PARENT, ConstantUtil.TYPE_ALL_ITEM, ConstantUtil.TOP_NEWSTORE_PARENT, ConstantUtil.TOP_NEWSTORE_ITEM, 1, ConstantUtil.TOP_NUM, context);
                        getAppList("", ConstantUtil.TYPE_ALL_PARENT, ConstantUtil.TYPE_ALL_ITEM, ConstantUtil.TOP_GUESSLIKE_PARENT, ConstantUtil.TOP_GUESSLIKE_ITEM, 1, ConstantUtil.TOP_NUM, context);
                        // The flag is cleared and the key stamped only after all seven calls
                        // succeed; an exception stops the remaining boards and leaves both
                        // unchanged.
                        ConstantUtil.isdownLoadData = false;
                        FunctionUtil.setOverTime(context, "InitAllData");
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                    } catch (MyException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
