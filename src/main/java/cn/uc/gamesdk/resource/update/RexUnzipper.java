/*
 * Applies a pending resource-project update by working through the project's node tasks. Add and
 * update tasks unzip a downloaded archive into the node's folder, and delete tasks remove the
 * folder. A second pass then writes node and file records, and applies the delete entries listed
 * in each node's node.json. syncCheckUpdate drives updateRexProj and falls back to clearing and
 * reinitialising resources on failure. The LOCK-guarded isUpdating flag and pendingListener let
 * one caller of registerUpdateListener wait for the result of a running update.
 */
package cn.uc.gamesdk.resource.update;

import cn.uc.gamesdk.callback.Callback;
import cn.uc.gamesdk.dao.DaoProvider;
import cn.uc.gamesdk.dao.rexproj.RexFileDao;
import cn.uc.gamesdk.dao.rexproj.RexNodeDao;
import cn.uc.gamesdk.dao.rexproj.RexNodeTaskDao;
import cn.uc.gamesdk.dao.rexproj.RexProjDao;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.rex.RexFile;
import cn.uc.gamesdk.model.rex.RexNode;
import cn.uc.gamesdk.model.rex.RexNodeTask;
import cn.uc.gamesdk.model.rex.RexProj;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.util.FileCallback;
import cn.uc.gamesdk.util.FileUtil;
import cn.uc.gamesdk.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RexUnzipper {

	public static final String TAG = "UIRexUnzip";
	
	/**
	 * Guards the handoff between syncCheckUpdate finishing and registerUpdateListener, so a
	 * listener is either stored before the flag clears or answered at once.
	 */
	public final static Object LOCK = new Object();
	/**
	 * Set true when the first archive starts unzipping and cleared only at the end of
	 * syncCheckUpdate.
	 */
	private static boolean isUpdating = false;
	/**
	 * Holds at most one waiting listener; a later registration replaces an earlier one.
	 */
	private static Callback<Boolean> pendingListener = null;

	private static final String ACTION_DELETE = "D";
	/**检查添加或者更新节点任务的下载文件是否都存在，即H5资源文件是否下载完整
	 */
	public static boolean isDownFilesExist(ArrayList<RexNodeTask> rexNodeTaskList){
		// Only add ("A") and update ("U") tasks carry archives. A task with an empty download path
		// is skipped, so an empty list returns true.
		String methodName = "isRexNodeTaskDownFileExists";
		Logger.info(TAG,methodName,"执行资源节点任务检查文件检查");	
		for (RexNodeTask rexNodeTask : rexNodeTaskList) {
			String oper = rexNodeTask.getOperation();
			String path = rexNodeTask.getDownPath();
			if("A".equals(oper) ||
					"U".equals(oper) ){
				if(!StringUtils.isEmpty(path)&& !new File(path).exists()){ 
					Logger.info(TAG, methodName, "path = "+path+" 不存在");
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * 资源工程更新,返回是否执行成功
	 */
	protected static boolean updateRexProj(RexProj toUpProj){
		// Returns true both when there is nothing to do and when the downloads are missing. Only a
		// failed unzip in the main branch yields false.
		Logger.perf(TAG, "toUpdateRexProj", "enter","");
		
		String methodName = "toUpdateRexProj"; 

		long rexProjId = toUpProj.getId();
		String toUpRexProjNbr = toUpProj.getRexProjNbr();
		// Each node is unpacked into rexProjAbsPath/nodeNbr/, for example "/r" and "n1" give
		// "/r/n1/".
		String rexProjAbsPath = UIRexConfCtrl.getRexProjPath(toUpRexProjNbr,toUpProj.isUsingSD());
		RexNodeTaskDao rexNodeTaskDao = DaoProvider.getRexNodeTaskDao();
		ArrayList<RexNodeTask> rexNodeTaskList = rexNodeTaskDao.findTasksByProj(toUpProj);
		
		RexProjDao rexProjDao = DaoProvider.getRexProjDao();
		boolean isOperAllSucc = true;
		
		// An empty task list still marks the project unzipped and settled (state 1), so
		// findRexProjByState will not select it again.
		if(rexNodeTaskList.size()==0){
			
			Logger.debug(TAG, methodName, "资源模块－执行解压更新－：即将更新的资源节点任务列表为空, 检查生成任务列表的代码");
			toUpProj.setUnzipped(true);
			toUpProj.setState(1);
			rexProjDao.saveRexProj(toUpProj);
			Logger.perf(TAG, methodName, "cost","即将更新的资源节点任务列表为空, 检查生成任务列表的代码");
			isOperAllSucc = true;
		}else{
			//检查下载文件是否存在，如不存在，则不进行相关操作，并初始化数据
			boolean isDownFileExist = isDownFilesExist(rexNodeTaskList);
			// Missing archives make the whole update unusable: the project is settled without
			// being marked unzipped, and the task table is emptied so the update is not retried.
			if(!isDownFileExist){
				Logger.debug(TAG, methodName, "资源模块－资源节点任务下载文件不存在。"
						+ "清空节点任务数据表。重置当前需要更新的项目为不需要更新");
				
				toUpProj.setState(1);
				rexProjDao.saveRexProj(toUpProj);
				rexNodeTaskDao.clearTasks();
				Logger.perf(TAG, methodName, "cost","没有执行解压");
				isOperAllSucc = true;
			}else{
				
				// First pass: files only. The database is written in the second pass, which runs
				// only when every unzip succeeded.
				Iterator<RexNodeTask> rexNodeTaskIterator = rexNodeTaskList.iterator();
				// 存储配置信息，在node.json文件读之前，先暂存在内存，然后读node.json文件的files字段，进行删除操作
				HashMap<String,File> nodeJsonMap = new HashMap<String,File>(4); 
				// Maps each node number to the absolute paths its archive produced; delete tasks
				// store an empty list.
				HashMap<String,ArrayList<String>> nodeFileListMap = new HashMap<String,ArrayList<String>>(4);
				RexNodeTask rexNodeTask = null;
				String oper = "";
				String rexNodeNbr = "";
				while (rexNodeTaskIterator.hasNext()) {
					rexNodeTask = rexNodeTaskIterator.next();
					oper = rexNodeTask.getOperation();
					rexNodeNbr = rexNodeTask.getNodeNbr();
					//存储每一个节点增加或者更新时候的文件列表。
					final ArrayList<String> fileList = new ArrayList<String>();
					String toUnzipPath = rexProjAbsPath + File.separator + rexNodeNbr + File.separator;
					//如果添加或者修改，需要解压操作
					if("A".equals(oper) || "U".equals(oper) ){
						String path = rexNodeTask.getDownPath();
						if(!StringUtils.isEmpty(path)){
							File tmpFile = new File(path);
							Logger.debug(TAG, methodName, "执行解压更新：添加或者更新节点 节点临时文件path＝"+path);
							if(tmpFile.exists()){
								final String nodeNbr = rexNodeNbr;
								try {
									isUpdating = true; 
									// The callback sees every extracted file. node.json is held
									// back per node, because its "files" list drives deletions
									// later, and all other files become RexFile records in the
									// second pass.
									isOperAllSucc = FileUtil.unzip(new FileInputStream(path), toUnzipPath, new FileCallback<File>() {  
										@Override
										public void onResult(File file) {
											if(file!=null){
												if("node.json".equals(file.getName())){
													nodeJsonMap.put(nodeNbr, file);
												}else{
													fileList.add(file.getAbsolutePath());
												}
											}
										}
									});
								} catch (FileNotFoundException e) {
									Logger.debug(TAG, methodName, "执行解压更新：解压失败，解压时候找不到路径");
									isOperAllSucc = false;
								}finally{
									Logger.debug(TAG, methodName, "执行解压更新：删除临时文件 path＝"+tmpFile.getPath());
									// The downloaded archive is removed whether or not unzipping
									// succeeded.
									tmpFile.delete();
								}
							 
							}
						}else{
							isOperAllSucc = true;
						}

						// The first failed unzip stops the loop, so later tasks are neither
						// unpacked nor recorded in nodeFileListMap.
						if(!isOperAllSucc)
							break;
					}
					 
					// 删除操作　无压缩包
					if("D".equals(oper)){
						// 删除操作，则删除整个文件夹
						FileUtil.delete(toUnzipPath);
						Logger.debug(TAG, methodName, "执行解压更新：删除节点，删除路径 ＝ " + toUnzipPath);
					}

					// Runs for add, update and delete tasks alike, so the second pass can look up
					// any node.
					nodeFileListMap.put(rexNodeNbr, fileList);
				}
				
				if(isOperAllSucc){ 
					Logger.debug(TAG, methodName, "执行解压更新：文件解压成功，存储数据库数据");
					RexNodeDao rexNodeDao = DaoProvider.getRexNodeDao();
					RexFileDao rexFileDao = DaoProvider.getRexFileDao();
					// Second pass: rebuilds node records, file records and node.json deletions in
					// the same task order.
					rexNodeTaskIterator = rexNodeTaskList.iterator();
					while (rexNodeTaskIterator.hasNext()) {
						
						rexNodeTask = rexNodeTaskIterator.next();
						oper = rexNodeTask.getOperation();
						rexNodeNbr = rexNodeTask.getNodeNbr();
						if("U".equals(oper) || "A".equals(oper)){ 
							
							RexNode rexNode = new RexNode();
							rexNode.setNbr(rexNodeNbr);
							rexNode.setValid(true);
							rexNode.setProjId(rexProjId);
							String oldVersion = rexNode.getVer();
							rexNode.setVer(rexNodeTask.getVer()); //设置为下载的新版本
							rexNode.setEntry(rexNodeTask.getEntry());
							// A fresh RexNode is saved for each add or update, and its id is read
							// back so the file records can point to it.
							rexNodeDao.saveRexNode(rexNode);
							long rexNodeId = rexNode.getId();
							Logger.debug(TAG, methodName, "执行解压更新－存储数据库－节点更新 old＝"+oldVersion+", new="+rexNodeTask.getVer());
							if(nodeFileListMap.get(rexNodeNbr)!=null){
								for (Iterator<String> fileIterator = nodeFileListMap.get(rexNodeNbr).iterator(); fileIterator.hasNext();) {
									String fileName = fileIterator.next(); //完整路径
									File updateFile = new File(fileName);
									RexFile rexFile = new RexFile();
									Logger.debug(TAG, methodName, "执行解压更新－存储数据库－增加或者更新文件:"+updateFile.getAbsolutePath()+
											"文件修改时间:"+updateFile.lastModified());
									rexFile.setLastModified(updateFile.lastModified());
									rexFile.setPath(updateFile.getAbsolutePath());
									rexFile.setValid(true);
									rexFile.setNodeId(rexNodeId);
									rexFile.setName(updateFile.getName());
									rexFileDao.saveRexFile(rexFile);
								}
							}
							
							// A missing node.json only skips the delete step for that node; the
							// node and file records above are already saved.
							File nodeJsonFile = nodeJsonMap.get(rexNodeNbr);
							
							if(nodeJsonFile==null || !nodeJsonFile.exists()){
								Logger.warn(TAG, methodName, "执行解压更新：rexNodeNbr="+rexNodeNbr+"找不到对应的node.json文件");
								continue;
							}
							else
							{
								try {
									// node.json must hold a "files" array of objects with "file"
									// and "action". Any entry whose action is not "D" is ignored.
									String fileContentStr = FileUtil.readFile(nodeJsonFile);
									Logger.debug(TAG, methodName, "执行解压更新：node.json文件内容＝"+ fileContentStr);
									JSONObject jobj = new JSONObject(fileContentStr);
									JSONArray array = (JSONArray)jobj.get("files");
									int len = array.length();
									for (int j = 0; j < len; j++) {
										JSONObject tmpJobj = array.getJSONObject(j);
										String fullRexFilePath = tmpJobj.getString("file");
										String action = tmpJobj.getString("action");
										// Relative entries are resolved against the node folder.
										// For example, "./img/a.png" becomes "img/a.png", then
										// "/r/n1/img/a.png".
										if(fullRexFilePath.startsWith("./"))
										fullRexFilePath = fullRexFilePath.substring(2);
										if(ACTION_DELETE.equals(action)){
											String rexNodeDirPath = rexProjAbsPath
													+ File.separator + rexNodeNbr;
											fullRexFilePath = rexNodeDirPath
													+ File.separator +fullRexFilePath;
											// Rejects entries that resolve outside the node
											// folder, such as "../n2/x", so a node.json cannot
											// delete another node's files.
											if(!isInsideDir(rexNodeDirPath, fullRexFilePath)){
												Logger.debug(TAG, methodName, "执行解压更新：删除的文件不在节点目录内 rexNodeNbr= "+rexNodeNbr+",toDelPath = "+fullRexFilePath);
												continue;
											}
											// A file is deleted only when a record with this node
											// id and exact path exists, so the disk and the
											// database change together.
											RexFile rexFile = rexFileDao.findRexFile(rexNodeId, fullRexFilePath);
											if(rexFile!=null){
												//删除本地文件
												FileUtil.delete(fullRexFilePath);
												//删除数据库文件记录
												rexFileDao.deleteRexFile(rexFile);
											}
											else{
												Logger.debug(TAG, methodName, "执行解压更新：删除的文件在数据库找不到记录 rexNodeNbr= "+rexNodeNbr+",toDelPath = "+fullRexFilePath);
											}
										}
										  
									}
									//删除添加或者更新节点的配置文件
									nodeJsonFile.delete();
									Logger.debug(TAG, methodName, "执行解压更新：node.json文件执行成功");
								} catch (IOException e) {
									Logger.error(TAG, methodName, "resource manager error","FileUtil readFile异常。文件找不到或者读取异常" ,e);
								} catch (JSONException e) {
									Logger.error(TAG, methodName, "resource manager error","node.json解析异常");
								}
							}
						}
 
						// 执行删除节点任务的逻辑，删除节点记录及节点下的文件信息
						if("D".equals(oper)){
							// Removes the node record, then every file record keyed by that node's
							// id; the folder itself was already deleted in the first pass.
							RexNode rexNode = rexNodeDao.findRexNode(rexProjId,rexNodeNbr);
							rexNodeDao.deleteRexNode(rexNode);
							rexFileDao.deleteRexFilesByNodeId(rexNode.getId());
						}
					}
					boolean useSD = RexUpdateState.isUsingSdCard();
					RexProj lastRexProj = rexProjDao.findCurValidRexProj(useSD);
					// A valid project with a different number is the one this update replaces, so
					// its folder and record are removed. A project with the same number is kept.
					if(lastRexProj!=null&&!StringUtils.equals(lastRexProj.getRexProjNbr(), toUpRexProjNbr)){
						// 有新项目覆盖旧项目，删除旧资源项目
						String oldRexProjNbr = lastRexProj.getRexProjNbr();
						//获取工程文件路径
						String oldRexProjPath = UIRexConfCtrl.getRexProjPath(oldRexProjNbr, useSD);
						
						Logger.info(TAG, methodName, "删除旧项目的H5资源，路径="+oldRexProjPath);
						// 清除本地资源文件
						FileUtil.delete(oldRexProjPath);
						rexProjDao.deleteRexProj(lastRexProj);
					}
					// Marked unzipped, valid and settled only after all records are written;
					// clearTasks then stops the tasks from running again.
					toUpProj.setUnzipped(true);
					toUpProj.setValid(true);
					toUpProj.setState(1);
					rexProjDao.saveRexProj(toUpProj);
					rexNodeTaskDao.clearTasks();
					// 计算资源工程大小
					long prjSize = FileUtil.getDirSize(rexProjAbsPath);
					LoginCache.setRexProjDirSize(prjSize);
					Logger.info(TAG, methodName, "执行解压更新，成功解压后的资源工程文件大小＝"+prjSize);
				}else{
					Logger.debug(TAG, methodName, "执行解压更新：文件解压失败，");
					// A project that was unzipped before is only settled, keeping its earlier
					// contents. One never unzipped is dropped from the database entirely.
					if(toUpProj.isUnzipped()){
						toUpProj.setState(1);
						rexProjDao.saveRexProj(toUpProj);
					}else{
						rexProjDao.deleteRexProj(toUpProj);
					}
					
					// 清空节点任务表数据
					rexNodeTaskDao.clearTasks();
				}
				Logger.debug(TAG, methodName, "执行解压更新：方法结束");
				Logger.perf(TAG, methodName, "cost", "执行解压更新完成,完成状态:"+isOperAllSucc);
				// Set only when unzipping was attempted. The empty-list and missing-file paths
				// leave the previous value unchanged.
				RexUpdateState.lastOperSucc = isOperAllSucc;
			}
		}
		return isOperAllSucc;
	}
	
	/**
	 * 生成解压更新同步方法
	 */
	public static boolean syncCheckUpdate(boolean useSD){
		// 判断是否处于更新模式下，是否能够进行更新
		boolean bSucc = false;
		// Returning here leaves isUpdating and any pending listener as they were.
		if(!RexUpdateState.rexUpdateEnabled){
			Logger.debug(TAG, "syncCheckUpdate", "执行解压更新-没有启用更新机制");
			return bSucc;
		}
		RexProjDao rexProjDao = DaoProvider.getRexProjDao();
		// A null result means no project is waiting for an update; the method then returns false
		// and still notifies a waiting listener.
		RexProj toUpProj = rexProjDao.findRexProjByState();
		// 如果有更新
		if(toUpProj!=null){
			boolean isSuccessful = updateRexProj(toUpProj);
			if(isSuccessful){
				bSucc =isSuccessful;
			}else{
				//更新失败重新设置项目路径
				RexUpdateState.clearRexData(useSD);
				
				// After a failed update, stored resource data is cleared and the initial HTML
				// resources are set up again. If that fails, the data is cleared once more.
				if(!RexUpdateState.initializeHtml(useSD))
					//如果更新后重新设置失败，再次重置
					RexUpdateState.clearRexData(useSD);
				
				bSucc =false;
			}
		}
		// 此处加锁，是注册监听函触发
		synchronized (LOCK) {
			// Clearing the flag and firing the listener under LOCK means a concurrent
			// registerUpdateListener either sees isUpdating and is stored, or sees false and is
			// answered itself, never both.
			isUpdating = false;
			if (pendingListener != null) {
				pendingListener.callback(bSucc);
				pendingListener = null;
			}
		}
		return bSucc;
	}
 
	public static void registerUpdateListener(boolean useSD, Callback<Boolean> listener) {
		 
		synchronized (LOCK) {
			// While an update runs, the listener waits for its real result. Otherwise it gets
			// false at once, and any stale pending listener is dropped.
			if (isUpdating) {
				pendingListener = listener;
			} else {
				pendingListener = null;
				listener.callback(false);
			}
		}
	}
	
	public static boolean isUpdating() {
		
		// Read without LOCK, so the value can change right after it is returned.
		return isUpdating;
	}

	private static boolean isInsideDir(String dirPath, String filePath) throws IOException {
		String dir = new File(dirPath).getCanonicalPath();
		String file = new File(filePath).getCanonicalPath();
		// Both paths are canonicalised first, so "/r/n1/../n2/a" resolves to "/r/n2/a" and is
		// rejected. The appended separator stops "/r/n10/a" from passing as inside "/r/n1", and
		// also rejects the folder itself.
		return file.startsWith(dir + File.separator);
	}
}
