/*
 * Loads one request's data for a caller by combining the shared database cache with a background
 * HTTP request, following the strategy in its CacheConfig. The constructor and refresh run
 * execute, which picks a strategy. The strategies read the stored row through getCacheModel, pass
 * its body to CacheResponse.doResonse, and start a CacheTask when the network is needed. When the
 * task finishes, the listener stores the body under the config's method, url and parameter string
 * and updates the remembered cacheModel; it calls the response only if isNetCallback is set.
 * updateUrlParams and the paging methods change the parameters, forget the remembered row, cancel
 * a running task and run the strategy again.
 */
package lanvirel.yu.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

import cn.galvevio.youxi.statisticssdk.StatUtils;
import lanvirel.yu.database.Page;
import lanvirel.yu.http.HttpClient;
import lanvirel.yu.http.HttpException;
import lanvirel.yu.http.Response;
import lanvirel.yu.task.GenericTask;
import lanvirel.yu.task.TaskAdapter;
import lanvirel.yu.task.TaskParams;
import lanvirel.yu.task.TaskResult;

/**
 * 缓存管理模块，用于分页数据的缓存和read
 * 以及默认页的缓存和read
 */
public class CacheManager {

    private String TAG = "CacheManager";

    private CacheDBHelper cacheDB;

    /**
     * Set by whichever of loadNet and noCallbackLoadNet ran last. The finishing task reads it at
     * completion, so a successful result is stored either way but reaches the caller only in the
     * loadNet case.
     */
    private boolean isNetCallback = true;

    private Context context;

    private CacheResponse cacheResponse;

    private CacheConfig config;

    /**
     * The row for the current parameters. It is loaded lazily by getCacheModel, cleared by
     * updateUrlParams, and patched after each successful network load so that later strategy3
     * checks see the new time.
     */
    private CacheModel cacheModel;

    private TaskAdapter taskListener;

    private boolean backload;

    // 网络请求的实例
    private HttpClient httpClient;

    public CacheManager(Context context, CacheConfig config, CacheResponse response, boolean backload) {
        this.config = config;
        this.context = context;
        this.cacheResponse = response;
        this.backload = backload;
        httpClient = new HttpClient();
        cacheDB = CacheDBHelper.getInstance(context);
        // The listener runs when each CacheTask finishes and reads config, cacheModel and
        // isNetCallback as they are at that moment, not as they were when the task started.
        taskListener = new TaskAdapter() {
            @Override
            public String getName() {
                return "CacheTask";
            }

            @Override
            public void onPreExecute(GenericTask task) {
            }
            /**
             * 网络请务完成后的回调
             * @param task 当前的任务
             * @param result 请求结果，resultCode为TaskResult.OK时成功
             */
            @Override
            public void onPostExecute(GenericTask task, TaskResult result) {
                try {
                    // TaskResult.OK is success as set by CacheTask; anything else goes to doError.
                    if (result.resultCode == TaskResult.OK) {
                        String body = result.resultObject.toString();
                        // Param string is recomputed at completion time; updateUrlParams cancels a
                        // running task, so it is still the one the request was sent with.
                        String paramsStr = config.getParamsStr();
                        cacheDB.add(config.getType(), config.getUrl(), paramsStr, body);
                        if (cacheModel != null) {
                            cacheModel.setLastTime(System.currentTimeMillis());
                            cacheModel.setBody(body);
                            cacheModel.setParam(paramsStr);
                        }
                        if (isNetCallback) cacheResponse.doResonse(result.resultObject);
                    } else {
                        if (isNetCallback) cacheResponse.doError(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached when encoding the parameters, writing the row or the caller's
                    // doResonse throws; the same task result is then passed to doError.
                    if (isNetCallback) cacheResponse.doError(result);
                }
            }
        };
        // The strategy runs before the constructor returns. With a cached row, doResonse is called
        // synchronously on the constructing thread before the caller holds the manager reference.
        execute();
    }

    /**
     * @param context       上下文
     * @param config        请求参数配置
     * @param cacheResponse 结果
     */
    public CacheManager(Context context, CacheConfig config, CacheResponse cacheResponse) {
        this(context, config, cacheResponse, false);
    }
    /**
     * 重新刷新缓存数据
     */
    public void refresh() {
        execute();
    }

    /**
     * The latest CacheTask started. loadNet and noCallbackLoadNet check it so that no new one
     * starts while it runs uncancelled, and cancel and destroy stop it.
     */
    CacheTask task;

    /**
     * 根据配置的策略执行对应的缓存加载
     */
    private void execute() {
        // A strategy value outside the four constants matches no branch, so nothing is loaded or
        // reported.
        if (config.getStrategy() == CacheConfig.STRATEGY1) {
            strategy1();
        } else if (config.getStrategy() == CacheConfig.STRATEGY2) {
            strategy2();
        } else if (config.getStrategy() == CacheConfig.STRATEGY3) {
            strategy3();
        } else if (config.getStrategy() == CacheConfig.STRATEGY4) {
            strategy4();
        }
    }

    /**
     * 一直默认加载网络
     */
    private void strategy1() {
        // With no network the cache is not consulted; the caller gets a TaskResult whose errorMsg
        // is "network error".
        if (StatUtils.isNetworkAvailable(context))
            loadNet();
        else {
            TaskResult taskResult = new TaskResult();
            taskResult.errorMsg = "network error";
            cacheResponse.doError(taskResult);
        }
    }

    /**
     * 若缓存有数据取用缓存数据，但还会加载网络刷新缓存，若缓存no有数据则加载网络，这种策略是默认的缓存加载策略
     */
    private void strategy2() {
        // When a row exists, the caller sees the cached body at once and the refresh only updates
        // the table and cacheModel. If the lookup threw, loadCache has already reported doError
        // and hasCache is false, so a loadNet follows.
        boolean hasCache = loadCache();
        if (hasCache) {
            noCallbackLoadNet();
        } else {
            loadNet();
        }
    }

    /**
     * 若缓存数据在指定内，取缓存数据，否则加载网络
     */
    public void strategy3() {
        try {
            // getCacheModel returns null when no row exists, and the getLastTime call then throws;
            // the catch below turns that into a network load.
            CacheModel cacheModel = getCacheModel(config.getType(), config.getUrl(), config.getParamsStr());
            long time = cacheModel.getLastTime();
            long curr = System.currentTimeMillis();
            // Example with the default 86,400,000 ms: a row stored 23 hours ago gives 82,800,000,
            // below the limit, so strategy4 serves it from the cache. At 25 hours (90,000,000)
            // strategy1 loads from the network.
            if (curr - time >= config.getUpdataTime()) {
                strategy1();
            } else {
                // strategy4 finds the same row again through the remembered cacheModel, so the
                // table is not queried a second time.
                strategy4();
            }
        } catch (Exception e) {
            e.printStackTrace();
            strategy1();
        }
    }

    /**
     * 若缓存中有数据，则不加载网络取缓存数据，若缓存no有数据则加载网络
     */
    public void strategy4() {
        // Unlike strategy2, a cache hit here starts no refresh request.
        boolean hasCache = loadCache();
        if (!hasCache) {
            strategy1();
        }
    }

    /**
     * 加载缓存
     */
    private boolean loadCache() {
        // Returns true only after a row was found and its body handed to doResonse. The body is
        // passed as the stored String, the same type the network path delivers.
        boolean hasCache = false;
        try {
            CacheModel cacheModel = getCacheModel(config.getType(), config.getUrl(), config.getParamsStr());
            if (cacheModel != null) {
                String jsonStr = cacheModel.getBody();
                cacheResponse.doResonse(jsonStr);
                hasCache = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TaskResult taskResult = new TaskResult();
            // This method sets no message or result code on the error result it passes.
            cacheResponse.doError(taskResult);
        }
        return hasCache;
    }

    /**
     * 后台网络加载
     */
    @SuppressLint("NewApi")
    private void noCallbackLoadNet() {
        isNetCallback = false;
        // If a task is already running (and not cancelled) no new one starts, but isNetCallback
        // has already been changed and applies to that running task.
        if (task == null || task.getStatus() != AsyncTask.Status.RUNNING || task.isCancelled()) {
            task = new CacheTask();
            task.setListener(taskListener);
            // On API 11 and later, plain execute runs AsyncTasks one after another on a serial
            // executor, so THREAD_POOL_EXECUTOR lets this request run alongside other tasks. Older
            // releases use plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaskParams[]{});
            } else {
                task.execute(new TaskParams[]{});
            }
        }
    }

    /**
     * 网络加载
     */
    @SuppressLint("NewApi")
    private void loadNet() {
        isNetCallback = true;
        // If a task is still running it is kept rather than replaced, and because isNetCallback is
        // now true, its result will be delivered to the caller.
        if (task == null || task.getStatus() != AsyncTask.Status.RUNNING || task.isCancelled()) {
            task = new CacheTask();
            task.setListener(taskListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaskParams[]{});
            } else {
                task.execute(new TaskParams[]{});
            }
        }
    }

    public CacheModel getCacheModel(String type, String url, String param) {
        // Once a row is remembered, the arguments are not compared again. A null result is not
        // remembered, so a miss queries the table on every call.
        if (cacheModel == null) {
            cacheModel = cacheDB.getCache(type, url, param);
        }
        return cacheModel;
    }

    /**
     * Copies every parameter except "p", then appends "p" with the page number pre-incremented on
     * the passed Page, so the Page itself advances. Example: [cat=5, p=2] with currentpagenum 2
     * becomes [cat=5, p=3] and currentpagenum 3. Always returns true.
     */
    public boolean loadNext(Page page){
        ArrayList<BasicNameValuePair> newParams = new ArrayList<BasicNameValuePair>();
        ArrayList<BasicNameValuePair> oldParams = config.getParams();
        if (oldParams != null) {
            for (int i = 0; i < oldParams.size(); i++) {
                BasicNameValuePair pair = oldParams.get(i);
                if (!"p".equals(pair.getName())) newParams.add(pair);
            }
        }
        newParams.add(new BasicNameValuePair("p", String.valueOf(++page.currentpagenum)));
        updateUrlParams(newParams);
        return true;
    }

    /**
     * Same rebuild as loadNext, but currentpagenum is used unchanged, so the current page is
     * requested again: [cat=5, p=2] with currentpagenum 2 keeps p=2.
     */
    public boolean loadNextRefresh(Page page){
        ArrayList<BasicNameValuePair> newParams = new ArrayList<BasicNameValuePair>();
        ArrayList<BasicNameValuePair> oldParams = config.getParams();
        if (oldParams != null) {
            for (int i = 0; i < oldParams.size(); i++) {
                BasicNameValuePair pair = oldParams.get(i);
                if (!"p".equals(pair.getName())) newParams.add(pair);
            }
        }
        newParams.add(new BasicNameValuePair("p", String.valueOf(page.currentpagenum)));
        updateUrlParams(newParams);
        return true;
    }

    /**
     * 方法说明:
     * 功能描述:更新缓存的参数
     *
     * @param params    参数的键值对
     */
    public void updateUrlParams(ArrayList<BasicNameValuePair> params) {
        // The list is stored by reference, so later changes to it alter the parameters the next
        // load encodes.
        config.setParams(params);
        cacheModel = null;
        // A load still running for the old params must not be stored or delivered as the new one.
        cancel();
        execute();
    }

    /**
     * 方法说明:
     * 功能描述:更新缓存的参数
     *
     * @param params    参数的键值对
     * @param response  结果回调
     */
    public void updateUrlParams(ArrayList<BasicNameValuePair> params, CacheResponse response) {
        config.setParams(params);
        // Results from here on, including any from the re-run below, go to the new callback.
        cacheResponse = response;
        cacheModel = null;
        cancel();
        execute();
    }

    /**
     * 方法说明:
     * 功能描述:清除全部缓存数据
     */
    public void clear() {
        // The table is shared through the CacheDBHelper singleton, so this also drops rows stored
        // by other managers and by CacheUtils.
        cacheDB.delAll();
    }

    public void destroy() {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
            task.cancel(true);
    }

    /**
     * Only a task whose status is RUNNING is cancelled; the true argument lets its worker thread
     * be interrupted.
     */
    public void cancel() {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
            task.cancel(true);
    }

    class CacheTask extends GenericTask {

        /**
         * Only HttpException is caught; TaskResult.FAILED marks failure with no message, and the
         * result object stays unset.
         */
        protected TaskResult _doInBackground(TaskParams... params) {
            TaskResult taskResult = new TaskResult();
            try {
                Response response;
                // getType is lowercased, so "get" in any case sends a GET; every other value is
                // sent as a POST.
                if (config.getType().equals("get")) {
                    response = httpClient.get(config.getUrl(), config.getParams());
                } else {
                    response = httpClient.post(config.getUrl(), config.getParams());
                }
                // The body becomes resultObject as a String, which onPostExecute later stores and
                // forwards.
                taskResult.resultObject = response.asString();
                taskResult.resultCode = TaskResult.OK;
            } catch (HttpException e) {
                taskResult.resultCode = TaskResult.FAILED;
            }
            return taskResult;
        }
    }

}
