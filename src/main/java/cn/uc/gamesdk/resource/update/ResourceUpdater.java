/*
 * Asks a server whether the local resource project is current and downloads new node files,
 * recording the result as node tasks and a project state. checkUpdate sends the local project's
 * node numbers and versions to the update.match.check service. If the reply names the same
 * project, compareNodes splits the node sets into add, update and delete tasks; otherwise every
 * remote node becomes an add task under a newly saved project. Both paths end in
 * downloadAndSetNodes, which fetches files one at a time through downloadNode and saves the tasks
 * only if every download succeeds. The static isUpdating flag and lock serialize checks, and each
 * check that runs hands its result once to downloadCallback.
 */
package cn.uc.gamesdk.resource.update;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.uc.gamesdk.core.Callback;
import cn.uc.gamesdk.dao.rexproj.RexNodeDao;
import cn.uc.gamesdk.dao.rexproj.RexNodeTaskDao;
import cn.uc.gamesdk.dao.rexproj.RexProjDao;
import cn.uc.gamesdk.dao.DaoProvider;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.http.HostConfig;
import cn.uc.gamesdk.http.RequestParams;
import cn.uc.gamesdk.http.ConfigRequester;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.http.data.update.MatchCheckData;
import cn.uc.gamesdk.http.data.update.NodeData;
import cn.uc.gamesdk.http.data.update.PackageDownData;
import cn.uc.gamesdk.model.rex.RexNode;
import cn.uc.gamesdk.model.rex.RexNodeTask;
import cn.uc.gamesdk.model.rex.RexProj;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.util.StringUtils;
import cn.uc.gamesdk.util.codec.Md5Util;
import cn.uc.gamesdk.util.http.HttpDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查更新实现类
 * 负责更新检查与下载
 */
public class ResourceUpdater {
    

    /**
     * 调试日志TAG
     */
    public final static String TAG = "UIRexDownload";

    /**
     * Set when a check starts and cleared under callbackLock just before the callback fires, so
     * code holding callbackLock can tell whether a running check will still deliver a result.
     */
    protected static boolean isUpdating = false;
    /**
     * One-shot listener: the first check to finish after it is set receives the result, and the
     * field is then nulled so later checks do not call it again.
     */
    protected static Callback<Boolean> downloadCallback = null;
    
    /** 锁 **/
    private static final Object lock = new Object();
    /**
     * The clear-and-fire step holds this lock, so code that sets downloadCallback while holding it
     * either has its callback fired by the running check or sees isUpdating already false.
     */
    public static final Object callbackLock = new Object();
    /**
     * 检查更新
     * 
     * @param beUsingSDCard
     * @param checkRexProj  检查的Rex项目，为null时表示本地不存在有效项目
     * @return 是否下载成功
     */
    protected static boolean checkUpdate(final boolean beUsingSDCard, final RexProj checkRexProj) {
    	// Passes -1 as the frequency, which is stored unchanged in
    	// RexUpdateState.currentUpdateFreq.
    	return checkUpdate(beUsingSDCard, checkRexProj, -1);
    }
    
    /**
     * The whole check, including the network request and every download, runs while lock is held,
     * so concurrent callers block until it ends. Returns true only when files were downloaded and
     * tasks saved. A failed request, a JSON error, an unchanged node set or an API mismatch all
     * give false, and each still fires the callback and stamps the last update time.
     */
    protected static boolean checkUpdate(final boolean beUsingSDCard, final RexProj checkRexProj, int freq) {
    
        boolean isDownloadSucc = false;
        RexProjDao rexProjDao = DaoProvider.getRexProjDao();
        synchronized (lock) {
        // The update is skipped when a check is already running or findRexProjByState returns a
        // project; in that case no callback fires and the last update time is left unchanged.
        // This is tested under the lock, so a second trigger that waited for a running check
        // finds its downloaded project and does not check again.
        if (isUpdating || rexProjDao.findRexProjByState() != null){
			Logger.debug(TAG, "updateMatchCheck", "检查下载－资源已在下载或有更新节点，不执行资源下载请求");
        	return false;
		}
            isDownloadSucc = false;
            // Records the caller's frequency for this run; the two-argument overload supplies -1.
            RexUpdateState.currentUpdateFreq = freq;
            isUpdating = true;
            String checkProjNbr = null;
            
            MatchCheckData matchCheckData = new MatchCheckData();

            ArrayList<RexNode> checkValidNodes = null;
            if (checkRexProj != null) { // null时表示未找到合法更新项目
                // checkProjNbr stays null when there is no local project, so the comparison on the
                // reply fails and the full-update branch is always taken.
                checkProjNbr = checkRexProj.getRexProjNbr();
                RexNodeDao rexNodeDao = DaoProvider.getRexNodeDao();
                // The list is kept in checkValidNodes because compareNodes diffs against it later;
                // only number and version of each node are sent.
                checkValidNodes = rexNodeDao.findNodesByProj(checkRexProj);
                // 校验相关字段聚合
                Iterator<RexNode> it = checkValidNodes.iterator();
                ArrayList<NodeData> nodes = new ArrayList<NodeData>();
                while (it.hasNext()) {
                    RexNode checkValidNode = it.next();
                    NodeData nodeData = new NodeData();
                    nodeData.setNbr(checkValidNode.getNbr());
                    nodeData.setVer(checkValidNode.getVer());
                    nodes.add(nodeData);
                }

                matchCheckData.setNodes(nodes);
                matchCheckData.setProjectNbr(checkRexProj.getRexProjNbr());
            } else{
                Logger.debug(TAG, "updateMatchCheck", "检查下载－本地不存在有效项目， checkRexProj＝null");
                // An empty project number and a null node list are what the request carries when
                // nothing valid exists locally.
                matchCheckData.setProjectNbr("");
                matchCheckData.setNodes(null);
            }

            // 请求SDKSERVER，返回新项目节点信息
            Logger.debug(TAG, "updateMatchCheck", "检查下载－请求sdkserver,service=update.match.check的data数据" + matchCheckData.getData().toString());
            // Blocking request made while lock is still held.
            ConfigResponse response = ConfigRequester.postDataWithExInfo("update.match.check", matchCheckData);
            Logger.debug(TAG, "updateMatchCheck", "检查下载－请求sdkserver,service=update.match.check的响应=" + response.toJsonString());
            if (response.isSuccess()) {
                // getString and getJSONArray throw JSONException when a key is missing; the catch
                // below then skips both branches and isDownloadSucc stays false.
                JSONObject jObj = (JSONObject) response.getData();
                try {
                    String projectNbr = jObj.getString("projectNbr");
                    JSONArray nodes = jObj.getJSONArray("nodes");
                    ArrayList<RexNode> newNodes = parseNodes(nodes);

                    // 节点检查
                    if (checkProjNbr != null && checkProjNbr.equals(projectNbr)) {
                        Logger.debug(TAG, "updateMatchCheck", "检查下载－资源项目代码一致，资源项目代码＝" + checkProjNbr + "，进行节点比对");
                        // Same project on both sides: only the differences between local and
                        // remote nodes are downloaded.
                        isDownloadSucc = ResourceUpdater.compareNodes(checkRexProj, checkValidNodes, newNodes);
                    } else {
                        Logger.debug(TAG, "updateMatchCheck", "检查下载－项目代码不一致，是新的资源项目，老项目代码＝" + checkProjNbr + "新项目代码＝" + projectNbr);

                        // 如果是给出新项目代码，那么即为全量更新
                        RexProj newRexProj = new RexProj();
                        newRexProj.setRexProjNbr(projectNbr); // 项目代码
                        newRexProj.setChecked(false); // 是否核对过
                        // The project is saved with state 1 before any file is fetched;
                        // downloadAndSetNodes changes it to 2 only after every download and task
                        // save succeeds.
                        newRexProj.setState(1);
                        newRexProj.setUsingSD(beUsingSDCard);
                        // The returned id becomes the projId of each task, while newRexProj itself
                        // is passed on so its state can be updated later.
                        long newProjId = rexProjDao.saveRexProj(newRexProj);
                        
                        // 节点下载以及设置
                        Iterator<RexNode> it = newNodes.iterator();
                        ArrayList<RexNodeTask> taskList = new ArrayList<RexNodeTask>();
                        while (it.hasNext()) {
                            RexNode newNode = it.next();
                            // The temp path is stored on the node because downloadNode reads it
                            // back to choose the target directory.
                            String downPath = UIRexConfCtrl.getRexNodeTempPath(newNode); //更新下载加到节点信息中
                            
                            newNode.setDownPath(downPath);
                            RexNodeTask task = new RexNodeTask();
                            task.setProjId(newProjId);
                            task.setNodeNbr(newNode.getNbr());
                            task.setDownPath(downPath);
                            task.setEntry(newNode.getEntry());
                            task.setVer(newNode.getVer());
                            task.setOperation("A");
                            taskList.add(task);
                        }
                        
                        // The whole remote node list is checked before anything is downloaded, so
                        // a mismatch costs no transfer and no tasks are saved.
                        if (!UIRexConfCtrl.isRexNodesFitClientApi(newNodes)) {
                            Logger.debug(TAG, "updateMatchCheck", "检查下载－全量更新包无法满足客户端api要求");
                            isDownloadSucc = false;
                        } else {
                            isDownloadSucc = downloadAndSetNodes(newRexProj, newNodes, taskList);
                        }
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "systemUpdate", "resource manager error", "json异常", e);
                }
            } else {
                Logger.debug(TAG, "updateMatchCheck", "检查下载－请求失败, 消息＝" + response.getMsg());
            }
            
            // Clearing isUpdating and firing the callback inside one callbackLock block keeps
            // registration of a new callback from slipping between the two steps.
            synchronized (callbackLock) {
                Logger.info(TAG, "updateMatchCheck", "检查下载－下载回调通知结果 = " + isDownloadSucc);
                isUpdating = false;
                if (downloadCallback != null) {
                    downloadCallback.callback(isDownloadSucc);
                    downloadCallback = null;
                }
			}
            // Written after every check that got past the guard, whatever its result.
            LoginCache.setRexLastUpdateTime(System.currentTimeMillis());
        }
        return isDownloadSucc;
    }
    
    
    /**
     * JSON解析新项目节点信息
     * @param nodes
     * @return
     * @throws JSONException
     */
    private static ArrayList<RexNode> parseNodes(JSONArray nodes) throws JSONException {
        // Each element must carry nbr, ver, entry and file; one missing key throws and discards
        // the whole list. The array order is kept and becomes the download order.
        ArrayList<RexNode> rexNodes = new ArrayList<RexNode>();
        int nodesLength = nodes.length();
        for (int j = 0; j < nodesLength; j++) {
            JSONObject node = nodes.getJSONObject(j);
            String nodeNbr = node.getString("nbr");
            String nodeVer = node.getString("ver");
            String nodeEntry = node.getString("entry");
            String downPath = node.getString("file");
            RexNode newNode = new RexNode();
            newNode.setNbr(nodeNbr);
            newNode.setVer(nodeVer);
            newNode.setEntry(nodeEntry);
            newNode.setFile(downPath);
            rexNodes.add(newNode);
        }
        return rexNodes;
    }   
    
    
    /**
     * 下载并且更新节点，并且将最后情况返回
     * 
     * @param curRexProj
     * @param downloadingNodes
     * @param taskList
     * @return
     */
    private static boolean downloadAndSetNodes(RexProj curRexProj, ArrayList<RexNode> downloadingNodes, ArrayList<RexNodeTask> taskList) {
        // Starts true, so an empty node list, such as an incremental update that only deletes
        // nodes, downloads nothing and goes straight to saving tasks.
        boolean result = true;
        
        // 串行下载全部节点
        Iterator<RexNode> nodeIt = downloadingNodes.iterator();
        // Nodes are fetched in list order and the loop stops at the first failure, so later nodes
        // are not attempted.
        while (nodeIt.hasNext()) {
            RexNode downloadNode = nodeIt.next();
            boolean downloadResult = ResourceUpdater.downloadNode(downloadNode);
            if (downloadResult) {
                Logger.debug(TAG, "downloadAndSetNodes", "检查下载－节点下载成功，节点代码＝" + downloadNode.getNbr());
            } else {
                Logger.debug(TAG, "downloadAndSetNodes", "检查下载－节点下载失败，节点代码＝" + downloadNode.getNbr());
                result = false;
                break;
            }
        }

        // 下载不全和下载出错都认为失败
        RexNodeTaskDao rntDao = DaoProvider.getRexNodeTaskDao();
        if (result == false) {
            Logger.debug(TAG, "downloadAndSetNodes", "检查下载－部分节点下载失败，清空节点任务");
            // 清空节点任务
            rntDao.clearTasks();
        } else {
            Logger.debug(TAG, "downloadAndSetNodes", "检查下载－全部节点下载完成，保存节点任务");
            // 保存节点任务
            Iterator<RexNodeTask> taskIt = taskList.iterator();
            while (taskIt.hasNext()) {
                RexNodeTask task = taskIt.next();
                Logger.debug(TAG, "downloadAndSetNodes", "检查下载－保存节点任务 rexnodenbr＝" + task.getNodeNbr() + ", rex_proj_id=" + task.getProjId());
                // Tasks are all saved before the project's state is changed, so a project reaching
                // state 2 already has its tasks stored.
                rntDao.saveTask(task);
            }

            // 更新标志置为2
            RexProjDao rpDao = DaoProvider.getRexProjDao();
            curRexProj.setState(2);
            rpDao.saveRexProj(curRexProj);
        }
        return result;
    }
    
    
    /**
     * 比较本地节点与远程节点，生成节点任务并下载
     * @param curRexProj 当前项目
     * @param curRexNodeList 本地节点列表
     * @param remoteRexNodeList 远程节点列表
     * @return 是否下载成功
     */
    private static boolean compareNodes(RexProj curRexProj,
    		ArrayList<RexNode> curRexNodeList, ArrayList<RexNode> remoteRexNodeList) {
        
        boolean result = true;
        
        // A null list yields an empty map, so a side with no nodes just contributes no numbers to
        // the union.
        HashMap<String, RexNode> curNodeMap = ResourceUpdater.toNodeMap(curRexNodeList);
        HashMap<String, RexNode> remoteNodeMap = ResourceUpdater.toNodeMap(remoteRexNodeList);
        
        // 取本地与远程节点代码的并集
        HashSet<String> nbrs = new HashSet<String>(curNodeMap.keySet());
        // The union covers nodes present on only one side, which is what produces add and delete
        // tasks.
        nbrs.addAll(remoteNodeMap.keySet());
        Iterator<String> nbrIt = nbrs.iterator();
        ArrayList<RexNode> downloadingNodes = new ArrayList<RexNode>();
        ArrayList<RexNode> deleteNodes = new ArrayList<RexNode>();
        ArrayList<RexNodeTask> taskList = new ArrayList<RexNodeTask>();

        ArrayList<RexNode> updatedRexNodeList = new ArrayList<RexNode>();
        // Example: local a v1, b v1 and remote a v2, c v1 give a U task for a, a D task for b and
        // an A task for c; a and c are downloaded, and the API check sees the remote a and c.
        while (nbrIt.hasNext()) {
            String nbr = nbrIt.next();
            RexNode curRexNode = curNodeMap.get(nbr);
            RexNode remoteRexNode = remoteNodeMap.get(nbr);
            // Since nbr comes from the union of both key sets, at most one of the two lookups is
            // null.
            if (curRexNode == null) {
                Logger.debug(TAG, "updateMatchCheck", "检查下载－资源节点比对，本地没有的节点：" + remoteRexNode.getNbr());
                downloadingNodes.add(remoteRexNode);
                String downPath = UIRexConfCtrl.getRexNodeTempPath(remoteRexNode);
                remoteRexNode.setDownPath(downPath);
                updatedRexNodeList.add(remoteRexNode);
                RexNodeTask task = new RexNodeTask();
                task.setProjId(curRexProj.getId());
                task.setNodeNbr(nbr);
                task.setEntry(remoteRexNode.getEntry());
                task.setDownPath(downPath);
                task.setVer(remoteRexNode.getVer());
                task.setOperation("A");
                taskList.add(task);
            } else if (remoteRexNode == null) {
                // A delete task carries no path, entry or version, and nothing is downloaded for
                // it.
                deleteNodes.add(curRexNode);

                RexNodeTask task = new RexNodeTask();
                task.setProjId(curRexProj.getId());
                task.setNodeNbr(nbr);
                task.setOperation("D");
                taskList.add(task);
                Logger.debug(TAG, "updateMatchCheck", "检查下载－资源节点比对，要删除的节点：" + curRexNode.getNbr());
            } else if (!curRexNode.getVer().equals(remoteRexNode.getVer())) {
                String downPath = UIRexConfCtrl.getRexNodeTempPath(remoteRexNode);
                remoteRexNode.setDownPath(downPath);
                downloadingNodes.add(remoteRexNode);
                updatedRexNodeList.add(remoteRexNode);
                RexNodeTask task = new RexNodeTask();
                task.setProjId(curRexProj.getId());
                task.setEntry(remoteRexNode.getEntry());
                task.setNodeNbr(nbr);
                task.setDownPath(downPath);
                task.setVer(remoteRexNode.getVer());
                task.setOperation("U");
                taskList.add(task);
                Logger.debug(TAG, "updateMatchCheck", "检查下载－资源节点比对，节点（代码＝" + curRexNode.getNbr() + "）版本不一致：老＝" + curRexNode.getVer() + ", 新＝" + remoteRexNode.getVer());
            } else {
                // Unchanged nodes go into updatedRexNodeList so the API check sees the full
                // resulting node set, not only the changes; deleted nodes are left out.
                updatedRexNodeList.add(remoteRexNode);
            }
        }
        
        
        if (taskList.size() > 0) {
            if (!UIRexConfCtrl.isRexNodesFitClientApi(updatedRexNodeList)) {
                Logger.debug(TAG, "updateMatchCheck", "检查下载－增量更新包无法满足客户端api要求");
                result = false;
            } else {
                result = ResourceUpdater.downloadAndSetNodes(curRexProj, downloadingNodes, taskList);
            }
        } else {
            Logger.debug(TAG, "updateMatchCheck", "检查下载－资源节点比对，节点版本一致，不再下载");
            // Nothing changed: no download is done, and the caller gets false, the same value a
            // failure gives.
            result = false;
        }
        
        return result;
    }
    
    
    /**
     * 下载节点
     * 
     * @param newNode
     * @return
     */
    private static boolean downloadNode(RexNode newNode) {
        // Returns true without any transfer when the node has no file name. Returns false when the
        // temp path is null, contains no separator, or the file name resolves outside the temp
        // path's directory.
        boolean downloadResult = false;
        PackageDownData packageDownData = new PackageDownData();
        packageDownData.setFile(newNode.getFile());
        packageDownData.setPackageKey(newNode.getPackageKey());
        RequestParams params = new RequestParams("update.package.down");
        params.setData(packageDownData);

        // The handler runs on the main looper and only logs progress; the outcome comes from the
        // return value of download.
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                switch (msg.what) {
                case 0: // 下载开始
                    Logger.debug(TAG, "updatePackageDown", "更新包下载－下载开始，下载文件大小＝" + (Long) msg.obj);
                    break;
                case 2:
                    break;
                case 3: // 下载成功
                    Logger.debug(TAG, "updatePackageDown", "更新包下载－下载成功");
                    break;
                default: // 下载出错
                    Logger.debug(TAG, "updatePackageDown", "更新包下载－下载出错");
                    break;
                }
                return false;
            }
        });

        Logger.debug(TAG, "updatePackageDown", "更新包下载－发起请求＝" + params.toString());
        HttpDownloader downloader = new HttpDownloader();

        String downPath = newNode.getDownPath();
        String fileName = newNode.getFile();
        if (StringUtils.isBlank(fileName)) {
            downloadResult = true;
        } else {
            if (downPath == null) {
                Logger.debug(TAG, "updatePackageDown", "下载路径或者文件名为空downPath＝" + downPath + ", filename=" + fileName);
            } else {
                // The directory is the part of downPath before its last separator, for example
                // "/x/tmp/n1" gives "/x/tmp", and the server-supplied file name is placed inside
                // it.
                int indexFileSep = downPath.lastIndexOf(File.separator);
                if (indexFileSep != -1) {
                    String downDir = downPath.substring(0, indexFileSep);
                    Logger.debug(TAG, "updatePackageDown", "下载路径或者文件名downPath＝" + downPath + ", filename=" + fileName);
                    if (isWithinDir(downDir, fileName)) {
                        // The serialized request params are MD5-encoded and passed with the host
                        // URL from HostConfig.
                        downloadResult = downloader.download(HostConfig.getHostUrl(), Md5Util.encode(params.toString()), handler, downDir, fileName);
                    } else {
                        Logger.debug(TAG, "updatePackageDown", "下载文件名不在下载目录内downDir＝" + downDir + ", filename=" + fileName);
                    }
                }
            }
        }
        return downloadResult;
    }
    
    
    
    
    /**
     * 判断文件名解析后是否位于指定目录内
     */
    private static boolean isWithinDir(String dir, String name) {
        try {
            // Both paths are made canonical so ".." segments and symbolic links are resolved
            // before comparing.
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator keeps "/d/ab/x" from counting as inside "/d/a". A name that
            // resolves to the base itself also fails, since "/d/a" does not start with "/d/a/".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            // Any failure to resolve a path counts as outside the directory.
            return false;
        }
    }

    /**
     * 返回整个列表的map对象
     * 
     * @param nodeList
     * @return
     */
    private static HashMap<String, RexNode> toNodeMap(ArrayList<RexNode> nodeList) {
        // A null list gives an empty map; nodes sharing a number collapse to the last one in the
        // list.
        HashMap<String, RexNode> map = null;
        if (nodeList != null) {
            map = new HashMap<String, RexNode>(4);
            Iterator<RexNode> it = nodeList.iterator();
            while (it.hasNext()) {
                RexNode tmpRexNode = it.next();
                map.put(tmpRexNode.getNbr(), tmpRexNode);
            }
        } else {
            map = new HashMap<String, RexNode>(0);
        }
        return map;
    } 
    
}
