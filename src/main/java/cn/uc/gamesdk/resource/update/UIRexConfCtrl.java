/*
 * Builds the table that maps client API names and resource node numbers to the URLs that load UI
 * pages, taking the nodes from the database's current valid resource project or, failing that,
 * from a bundled XML config in the app assets. initUIHtmlEntryConf clears and refills the shared
 * static map under LOCK. It also sets currentRexProjUrl, rexProjBasePath and currentRexProjNbr,
 * which openFileInCurrentRexProj and readFileInCurrentRexProj then use to read from assets or from
 * the files directory. Which asset XML is parsed depends on screen orientation and on the option
 * saved by setRexConfigOption, so that option must be set before initialization to take effect.
 * isRexNodesFitClientApi checks a candidate node list against the asset client API config.
 */
package cn.uc.gamesdk.resource.update;

import android.os.Environment;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.dao.DaoProvider;
import cn.uc.gamesdk.dao.rexproj.RexNodeDao;
import cn.uc.gamesdk.dao.rexproj.RexProjDao;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.rex.RexNode;
import cn.uc.gamesdk.model.rex.RexProj;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.resource.config.ClientApiConfVo;
import cn.uc.gamesdk.util.BitmapLoader;
import cn.uc.gamesdk.util.IoUtils;
import cn.uc.gamesdk.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 资源配置控制
 */

public class UIRexConfCtrl {

    private static final String TAG = "UIRexConfCtrl";
    private static final String INIT_REX_PROJ_PATH = "ucgamesdk/config/init_rexproj.xml";
    private static final String INIT_REX_PROJ_LANDSCAPE_PATH = "ucgamesdk/config/init_rexproj_landscape.xml";
    private static final String TAG_PROJECT = "project";
    private static final String TAG_NODE = "node";
    private static final String TAG_CLIENT_API = "clientapi";
    private static final String TAG_CLIENT_API_FOR_URL = "clientapiForUrl";
    private static final String UCGAMESDK_DIR = "ucgamesdk";
    private static final String UI_DIR = "ui";
    private static final String UI_TEMP_DIR = "uitemp";
    private static final String HTM_SUFFIX = ".htm";
    private static final String HTML_SUFFIX = ".html";
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    private static final String FILE_PREFIX = "file://";
    private static final int INITIAL_CAPACITY = 10;
    /**
     * Keys are client API names, clientapiForUrl names and node numbers; values are full page
     * URLs. Only initUIHtmlEntryConf writes it, and it stays empty until that runs.
     */
    private static HashMap<String, String> clientApiUrlMap = new HashMap<String, String>(INITIAL_CAPACITY); // 存储clientapi的url地址信息
    /**
     * 当前资源项目的文件路径，主要用来获取本地文件路径
     */
    public static String currentRexProjUrl = "";
    /**
     * Absolute directory of the database project; set to empty when the asset project is in use.
     */
    private static String rexProjBasePath = "";
    /**
     * Project number used to rebuild the asset-relative path when reading files in asset mode.
     */
    private static String currentRexProjNbr = "";
    /**
     * Guards clientApiUrlMap so readers never see it half rebuilt during initUIHtmlEntryConf.
     */
    private static Object LOCK = new Object();

    /**
     * 获得当前资源项目的base地址
     */
    public static String getCurrentRexProjUrl() {
        Logger.debug(TAG, "getCurrentRexProjUrl", "url = " + currentRexProjUrl);
        return currentRexProjUrl;
    }

    /**
     * 获得客户端api的常规入口地址，不包括渠道参数等信息
     */
    public synchronized static String getClientApiUrl(String h5EntryKey) {
        // Returns null for an unknown key or before initUIHtmlEntryConf has run. Both methods also
        // lock the class, so a lookup waits for a rebuild in progress to finish.
        synchronized (LOCK) {
            return clientApiUrlMap.get(h5EntryKey);
        }
    }

    /**
     * Any option other than "", beta, test or dev is replaced. For example, "prod" becomes "beta"
     * in beta mode and "" otherwise.
     */
    public static void setRexConfigOption(String option) {
        if (!isValidRexConfigOption(option)) {
            if (AppContext.betaMode) {
                option = "beta";
            } else {
                option = "";
            }
        }
        // A changed option resets downloaded resources, but only when a context exists; the new
        // value is stored in either case.
        if (!StringUtils.equals(LoginCache.getRexConfigOption(), option)) {
            Logger.debug(TAG, "setRexConfigOption", "资源配置选项改变，对资源进行重置。(新option=" + option + ")vs(旧option=" + LoginCache.getRexConfigOption() + ")");
            if (AppContext.context != null) {
                RexUpdateState.resetResources(false);
            }
        }
        // The stored option later picks the XML variant in getInitRexProjXmlPath.
        LoginCache.setRexConfigOption(option);
    }

    /**
     * 取得当前资源项目目录下的某个文件
     */
    public static InputStream openFileInCurrentRexProj(String relativeFilePath) throws IOException {
        InputStream in;
        String path;
        // Asset mode is recognised by the URL prefix that initUIHtmlEntryConf sets. For project p1
        // and "a.js", the asset path is ucgamesdk/ui/p1/a.js.
        if (currentRexProjUrl.startsWith("file:///android_asset")) {
            path = getRexProjRelativeDir(currentRexProjNbr) + File.separator + relativeFilePath;
            Logger.debug(TAG, "getFileInCurrentRexProj", "path = assets目录路径：" + path);
            in = AppContext.openAsset(path);
        } else {
            // In database mode the file is read from the absolute project directory on disk.
            path = rexProjBasePath + File.separator + relativeFilePath;
            Logger.debug(TAG, "getFileInCurrentRexProj", "path = " + path);
            File file = new File(path);
            in = new FileInputStream(file);
        }
        return in;
    }

    /**
     * 获取当前的资源项目目录下的某个文件的内容
     */
    public static String readFileInCurrentRexProj(String relativeFilePath) throws IOException {
        InputStream in = null;
        try {
            in = openFileInCurrentRexProj(relativeFilePath);
            // The whole stream is read into a string, and the finally block closes it whether or
            // not the read succeeds.
            return IoUtils.readString(in);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * 得到Rex项目所在的基路径
     *
     * @param rexProjNbr 项目编号
     * @param fromSdcard 标示是否要更新到SD卡中
     * @return
     */
    public static String getRexProjPath(String rexProjNbr, boolean fromSdcard) {
        // For example, project p1 resolves to <filesDir>/ucgamesdk/ui/p1.
        return getRexProjRootDir(fromSdcard) + File.separator + rexProjNbr;
    }

    /**
     * 取得资源项目的存放根目录
     * 目前总是使用应用的files目录，SD卡分支不会执行
     *
     * @param fromSdcard 标示是否要更新到SD卡中
     */
    public static String getRexProjRootDir(boolean fromSdcard) {
        String path = null;
        if (false) {
            path = BitmapLoader.getSdCardPath() + File.separator + UCGAMESDK_DIR + AppContext.gameParamInfo.getGameId()
                    + File.separator + UI_DIR;
        } else {
            path = AppContext.context.getFilesDir().getAbsolutePath() + File.separator + UCGAMESDK_DIR + File.separator + UI_DIR;
        }
        return path;
    }

    /**
     * 获取某个具体资源项目的相对路径
     */
    public static String getRexProjRelativeDir(String rexProjNbr) {
        // Mirrors the on-disk layout under the root dir, so one project number resolves the same
        // way in assets and on disk, e.g. ucgamesdk/ui/p1.
        return UCGAMESDK_DIR + File.separator + UI_DIR + File.separator + rexProjNbr;
    }

    /**
     * 得到资源项目的节点资源的临时目录
     * 具体地址为/sdcard/ucgamesdk/gameId/uitemp/...
     *
     * @param rexNode
     * @return
     */
    public static String getRexNodeTempPath(RexNode rexNode) {
        // Returns null when the node has no file. If external storage is present and writable, the
        // path goes under it and includes the game id; otherwise it goes under the files directory
        // without the game id.
        File sdcard = Environment.getExternalStorageDirectory();
        return StringUtils.isEmpty(rexNode.getFile()) ? null
                : sdcard != null && sdcard.canWrite() ?
                sdcard.getAbsolutePath() + File.separator + UCGAMESDK_DIR + File.separator
                        + AppContext.gameParamInfo.getGameId() + File.separator + UI_TEMP_DIR
                        + File.separator + rexNode.getFile()
                : AppContext.getContext().getFilesDir().getAbsolutePath()
                + File.separator + UCGAMESDK_DIR + File.separator + UI_TEMP_DIR
                + File.separator + rexNode.getFile();
    }

    /**
     * 初始化资源文件之中的客户端API请求的url
     */
    private static void initClientApiForUrl() {
        // Adds each clientapiForUrl tag straight into clientApiUrlMap, reading the name from
        // attribute 0 and the URL from attribute 1, so attribute order in the XML matters. It runs
        // after the API entries are built, so a clashing name is overwritten here. On a parse
        // error, entries already added stay in the map.
        InputStream is = null;
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            XmlPullParser xmlParser = factory.newPullParser();
            is = AppContext.openAsset(getInitRexProjXmlPath());
            xmlParser.setInput(is, null);
            int type;
            while ((type = xmlParser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && TAG_CLIENT_API_FOR_URL.equals(xmlParser.getName())) {
                    String apiName = xmlParser.getAttributeValue(0);
                    String url = xmlParser.getAttributeValue(1);
                    clientApiUrlMap.put(apiName, url);
                }
            }
        } catch (XmlPullParserException e) {
            Logger.error(TAG, "initClientApiForUrl", "resource manager error", "解析xml文件错误", e);
        } catch (IOException e) {
            Logger.error(TAG, "initClientApiForUrl", "resource manager error", "解析xml文件错误", e);
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * 初始化ui入口信息
     */
    public synchronized static boolean initUIHtmlEntryConf() {
        // Returns false only when the database has no valid project and the asset XML cannot be
        // parsed. In that case the map is left cleared and the path fields keep their old values.
        Logger.debug(TAG, "initUIHtmlEntryConf", "start...");
        Logger.perf(TAG, "initUIHtmlEntryConf", "enter", "");
        RexProj rexProj = null;
        ArrayList<RexNode> rexNodeList = null;
        HashMap<String, ClientApiConfVo> clientApiNodeMap = null;

        synchronized (LOCK) {
            // 首先清空原有的map
            clientApiUrlMap.clear();

            // 数据库配置
            RexProj dbRexProj = null;
            RexProjDao rexProjDao = DaoProvider.getRexProjDao();
            // Picks the stored project that matches whether resources currently live on the SD
            // card.
            dbRexProj = rexProjDao.findCurValidRexProj(RexUpdateState.isUsingSdCard());
            if (dbRexProj != null) {
                RexNodeDao rexNodeDao = DaoProvider.getRexNodeDao();
                rexNodeList = rexNodeDao.findNodesByProj(dbRexProj);
                // In database mode the node list comes from the database, but the API-to-node
                // mapping still comes from the asset XML.
                clientApiNodeMap = getAssetsClientApiNodeMap(); // 使用assets配置文件中的客户端API入口映射关系
                rexProjBasePath = getRexProjPath(dbRexProj.getRexProjNbr(), dbRexProj.isUsingSD());
                currentRexProjUrl = FILE_PREFIX + rexProjBasePath;
                currentRexProjNbr = dbRexProj.getRexProjNbr();
            } else {
                // assets配置
                rexProj = getAssetsRexProj();
                if (rexProj == null) {
                    Logger.warn(TAG, "initUIHtmlEntryConf", "资源模块－初始化界面配置-失败，初始化资源项目为空");
                    return false;
                }
                currentRexProjNbr = rexProj.getRexProjNbr();
                rexNodeList = rexProj.getRexNodeList();
                clientApiNodeMap = rexProj.getClientApiNodeMap();
                currentRexProjUrl = "file:///android_asset/" + getRexProjRelativeDir(rexProj.getRexProjNbr());
                rexProjBasePath = "";
            }

            // Maps node number to entry. If two nodes share a number, the later one wins.
            HashMap<String, String> nodeNbrEntryMap = new HashMap<String, String>();  // 节点编号－－入口映射
            // 初始化nodeEntry到nodeNbr的一对一映射
            if (rexNodeList != null) {
                String entry, rexNodeNbr;
                RexNode rexNode;
                Iterator<RexNode> rexNodeIterator = rexNodeList.iterator();
                while (rexNodeIterator.hasNext()) {
                    rexNode = rexNodeIterator.next();
                    entry = rexNode.getEntry();
                    rexNodeNbr = rexNode.getNbr();
                    nodeNbrEntryMap.put(rexNodeNbr, entry);
                }
            }

            // 初始化clientapi的url请求地址
            Iterator<String> keyIter = clientApiNodeMap.keySet().iterator();
            // clientApiNodeMap is non-null here: getAssetsClientApiNodeMap always returns a map,
            // and getAssetsRexProj sets one on every project it returns.
            while (keyIter.hasNext()) {
                String clientApiName = keyIter.next();
                ClientApiConfVo apiConfVo = clientApiNodeMap.get(clientApiName);
                String entryNodeNbr = apiConfVo.getEntryNodeNbr();
                String nodeEntry = nodeNbrEntryMap.get(entryNodeNbr); // 获取该client节点的入口地址
                String hash = apiConfVo.getHash();
                // An API whose node is missing from the list, or has no entry, gets no URL at all.
                if (StringUtils.isEmpty(nodeEntry)) { // 避免出现没有入口的情况
                    continue;
                }
                String nodeEntryStr = nodeEntry.toLowerCase();
                if (nodeEntryStr.startsWith(HTTP_PREFIX)
                        || nodeEntryStr.startsWith(HTTPS_PREFIX)
                        || nodeEntryStr.startsWith(FILE_PREFIX)) {
                    clientApiUrlMap.put(clientApiName, nodeEntry + hash);
                } else {
                    // A leading "./" is dropped so the path joins cleanly. For example, entry
                    // "./index.html", node n1 and hash "#login" give
                    // currentRexProjUrl/n1/index.html#login.
                    if (nodeEntry != null && nodeEntry.startsWith("./")) {
                        nodeEntry = nodeEntry.substring(2);
                    }
                    clientApiUrlMap.put(clientApiName, currentRexProjUrl
                            + File.separator + entryNodeNbr + File.separator + nodeEntry + hash);
                }
            }

            //初始化clientApiForUrl
            initClientApiForUrl();

            // 初始化ui的url请求地址
            if (rexNodeList != null) {
                // Adds a URL for every node itself. Nodes are skipped when their number is already
                // a key, either an API name or a clientapiForUrl name, or when their entry is
                // empty.
                for (RexNode rexNode : rexNodeList) {
                    String rexNodeNbr = rexNode.getNbr();
                    String entry = rexNode.getEntry();
                    if (clientApiUrlMap.containsKey(rexNodeNbr)
                            || !StringUtils.isNotEmpty(entry)) {
                        continue;
                    }
                    String url;
                    // 界面配置地址可以用http也可以使用相对地址，相对地址相对不同资源项目路径，因此应该加入项目路径配置
                    if (entry.startsWith(HTTP_PREFIX) || entry.startsWith(HTTPS_PREFIX)) {
                        url = entry;
                    } else {
                        // Unlike API URLs, no hash is appended. For example, node n2 with entry
                        // "list.html" gives currentRexProjUrl/n2/list.html.
                        url = currentRexProjUrl + File.separator + rexNodeNbr + File.separator + entry;
                    }
                    clientApiUrlMap.put(rexNodeNbr, url);
                }
            }
        }
        Logger.perf(TAG, "initUIHtmlEntryConf", "cost", "");
        Logger.debug(TAG, "initUIHtmlEntryConf", "finish");
        return true;
    }

    /**
     * 从assets目录的配置文件中获得RexProj，解析失败时返回null
     */
    public static RexProj getAssetsRexProj() {
        // Reads attributes by position. For project: 0 is the number and 2 is the pack time. For
        // node: 0 is the number, 1 the entry, 2 the version. For clientapi: 0 is the name, 1 the
        // node number, 2 the hash.
        InputStream is = null;
        XmlPullParserFactory factory;
        RexProj rexProj = null;
        try {
            HashMap<String, ClientApiConfVo> initClientApiNodeMap = new HashMap<String, ClientApiConfVo>();
            ArrayList<RexNode> rexNodeList = new ArrayList<RexNode>();
            factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            XmlPullParser xmlParser = factory.newPullParser();
            is = AppContext.openAsset(getInitRexProjXmlPath());
            xmlParser.setInput(is, null);
            rexProj = new RexProj();
            int type;
            while ((type = xmlParser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && TAG_PROJECT.equals(xmlParser.getName())) {
                    rexProj.setRexProjNbr(xmlParser.getAttributeValue(0));
                    rexProj.setPackTime(xmlParser.getAttributeValue(2));
                }
                if (type == XmlPullParser.START_TAG && TAG_NODE.equals(xmlParser.getName())) {
                    RexNode rexNode = new RexNode();
                    rexNode.setNbr(xmlParser.getAttributeValue(0));
                    rexNode.setEntry(xmlParser.getAttributeValue(1));
                    rexNode.setVer(xmlParser.getAttributeValue(2));
                    rexNodeList.add(rexNode);
                }
                if (type == XmlPullParser.START_TAG && TAG_CLIENT_API.equals(xmlParser.getName())) {
                    String apiName = xmlParser.getAttributeValue(0);
                    ClientApiConfVo apiConfVo = new ClientApiConfVo();
                    apiConfVo.setApiName(apiName);
                    apiConfVo.setEntryNodeNbr(xmlParser.getAttributeValue(1));
                    apiConfVo.setHash(xmlParser.getAttributeValue(2));
                    // A repeated API name replaces the earlier entry.
                    initClientApiNodeMap.put(apiName, apiConfVo);
                }
            }
            rexProj.setRexNodeList(rexNodeList);
            rexProj.setClientApiNodeMap(initClientApiNodeMap);
        } catch (XmlPullParserException e) {
            Logger.error(TAG, "getAssetsRexProj", "resource manager error", "解析xml文件错误", e);
            // On any parse or read failure the partly filled project is discarded, which makes
            // initUIHtmlEntryConf return false.
            return null;
        } catch (IOException e) {
            Logger.error(TAG, "getAssetsRexProj", "resource manager error", "解析xml文件错误", e);
            return null;
        } finally {
            IoUtils.closeQuietly(is);
        }

        return rexProj;
    }

    /**
     * 从assets目录的配置文件中获得客户端API配置列表
     */
    public static HashMap<String, ClientApiConfVo> getAssetsClientApiNodeMap() {
        // Parses the same clientapi tags as getAssetsRexProj. On error it returns whatever was
        // collected so far, possibly an empty map, never null.
        InputStream is = null;
        XmlPullParserFactory factory;
        HashMap<String, ClientApiConfVo> initClientApiNodeMap = new HashMap<String, ClientApiConfVo>();
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            XmlPullParser xmlParser = factory.newPullParser();
            is = AppContext.openAsset(getInitRexProjXmlPath());
            xmlParser.setInput(is, null);
            int type;
            while ((type = xmlParser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && TAG_CLIENT_API.equals(xmlParser.getName())) {
                    String apiName = xmlParser.getAttributeValue(0);
                    ClientApiConfVo apiConfVo = new ClientApiConfVo();
                    apiConfVo.setApiName(apiName);
                    apiConfVo.setEntryNodeNbr(xmlParser.getAttributeValue(1));
                    apiConfVo.setHash(xmlParser.getAttributeValue(2));
                    initClientApiNodeMap.put(apiName, apiConfVo);
                }
            }
        } catch (XmlPullParserException e) {
            Logger.error(TAG, "getAssetsClientApiNodeMap", "resource manager error", "解析xml文件错误", e);
        } catch (IOException e) {
            Logger.error(TAG, "getAssetsClientApiNodeMap", "resource manager error", "解析xml文件错误", e);
        } finally {
            IoUtils.closeQuietly(is);
        }

        return initClientApiNodeMap;
    }

    /**
     * 检查提交的rexnode节点是否完整支持客户端配置的API
     *
     * @param rexNodeList
     * @return
     */
    public static boolean isRexNodesFitClientApi(ArrayList<RexNode> rexNodeList) {
        // Collects the node numbers that the asset API config needs.
        HashMap<String, ClientApiConfVo> clientApiNodeMap = getAssetsClientApiNodeMap();
        Iterator<String> keyIter = clientApiNodeMap.keySet().iterator();
        HashSet<String> clientApiNodeNbrSet = new HashSet<String>();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            ClientApiConfVo apiConfVo = clientApiNodeMap.get(key);
            String entryNodeNbr = apiConfVo.getEntryNodeNbr();
            // 对file以及https入口的节点进行排除校验
            if (entryNodeNbr.startsWith(FILE_PREFIX) || entryNodeNbr.startsWith(HTTPS_PREFIX)) {
                continue;
            }
            clientApiNodeNbrSet.add(entryNodeNbr);
        }

        Iterator<RexNode> listIter;
        int rexNodeListSize = rexNodeList.size();
        HashSet<String> rexNodeNbrSet = new HashSet<String>(rexNodeListSize);
        HashMap<String, RexNode> rexNodeMap = new HashMap<String, RexNode>(rexNodeListSize);
        listIter = rexNodeList.iterator();
        while (listIter.hasNext()) {
            RexNode rexNode = listIter.next();
            String nodeNbr = rexNode.getNbr();
            rexNodeNbrSet.add(rexNode.getNbr());
            rexNodeMap.put(nodeNbr, rexNode);
        }

        // Fails if any required node number is missing from the candidate list. Extra candidate
        // nodes are not checked.
        if (!rexNodeNbrSet.containsAll(clientApiNodeNbrSet)) {
            Logger.debug(TAG, "isRexNodesFitClientApi", "资源更新－客户端api资源节点映射关系校验－如果进行更新，将导致节点缺失");
            return false;
        }
        String rexNodeEntry, clientApiNodeNbr;
        Iterator<String> clientApiNodeNbrIter = clientApiNodeNbrSet.iterator();
        while (clientApiNodeNbrIter.hasNext()) {
            clientApiNodeNbr = clientApiNodeNbrIter.next();
            // Safe to dereference: the containsAll check above guarantees every clientApiNodeNbr has a
            // RexNode in rexNodeMap.
            rexNodeEntry = rexNodeMap.get(clientApiNodeNbr).getEntry();
            if (rexNodeEntry == null) {
                Logger.debug(TAG, "isRexNodesFitClientApi", "资源更新－客户端api资源节点映射关系校验－节点代码＝(" + clientApiNodeNbr + ")入口不能为空");
                return false;
            }
            // Remote entries pass without checks. A local entry must be an HTML page: "index.htm"
            // passes, while "main.js" or an empty entry fails.
            if (rexNodeEntry.startsWith(HTTP_PREFIX) || rexNodeEntry.startsWith(HTTPS_PREFIX)) {
                continue;
            }
            if (!rexNodeEntry.endsWith(HTML_SUFFIX) && !rexNodeEntry.endsWith(HTM_SUFFIX)) {
                Logger.debug(TAG, "isRexNodesFitClientApi", "资源更新－客户端api资源节点映射关系校验－节点代码＝(" + clientApiNodeNbr +
                        ")入口文件必须以html，htm结尾");
                return false;
            }
        }
        return true;
    }

    /**
     * 获得初始化配置信息的目录地址
     *
     * @return
     */
    private static String getInitRexProjPath() {
        // Landscape screens read a separate config file.
        String initPath = INIT_REX_PROJ_PATH;
        if (AppContext.isLandscape()) {
            initPath = INIT_REX_PROJ_LANDSCAPE_PATH;
        }
        return initPath;
    }

    private static String getInitRexProjXmlPath() {
        // With option "beta", this tries ucgamesdk/config/init_rexproj.xml.beta (or the landscape
        // name with .beta). The asset is opened only to see whether it exists, then closed, and
        // the base path is used if opening fails. Each of the three parsing methods calls this, so
        // the check runs once per parse.
        String pathRexCfgXml = getInitRexProjPath();
        InputStream is = null;
        String resultPath = pathRexCfgXml;
        String option = LoginCache.getRexConfigOption();
        if (!StringUtils.isEmpty(option)) {
            resultPath = pathRexCfgXml + "." + option;
            try {
                is = AppContext.openAsset(resultPath);
            } catch (IOException e) {
                Logger.debug(TAG, "getInitRexProjXmlPath",
                        "读取资源配置文件失败，asset path=" + resultPath);
                resultPath = pathRexCfgXml;
            } finally {
                IoUtils.closeQuietly(is);
            }
        }
        Logger.debug(TAG, "getInitRexProjXmlPath",
                "读取资源配置文件路径，asset path=" + resultPath);
        return resultPath;
    }

    /**
     * 验证资源配置的选项是否合法。
     *
     * @param option
     * @return
     */
    private static boolean isValidRexConfigOption(String option) {
        // Only these four values are accepted.
        return StringUtils.equals(option, "") ||
                "beta".equals(option) ||
                "test".equals(option) ||
                "dev".equals(option);
    }
}
