/*
 * Picks the report URL to use from a list of candidate domains and keeps that list in a file
 * across restarts. Call init first: without a context, saveDomainCache and loadDomainCache
 * silently do nothing. initWithDomains writes the list to the cache and returns the only domain
 * directly if there is one. Otherwise it sends a HEAD probe to every domain on a fixed thread pool
 * and hands the first 200 response, or else the first listed domain, to the callback on the
 * calling thread. shutdown stops the pool, and the next initWithDomains rebuilds it.
 */
package com.drarelia.analyticssdk.manager;

import android.content.Context;

import com.drarelia.analyticssdk.config.ApiConfig;
import com.drarelia.analyticssdk.config.SdkConfig;
import com.drarelia.analyticssdk.utils.SdkLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * 域名测速与缓存管理器
 *
 * <p>负责域名列表的并发测速（优选最先响应的域名）与本地缓存（重启后快速恢复）</p>
 *
 * <p>缓存文件存储到 {@code context.getFilesDir()/data_plus_domains_cache.json}，
 * 格式为 JSON 数组，如 {@code ["https://a.example.com","https://b.example.com"]}</p>
 */
public class DomainManager {

    private static final String TAG = "DomainManager";

    /** 测速专用 HTTP 客户端（短超时，避免阻塞初始化） */
    private final OkHttpClient speedTestClient;

    /** 测速线程池，初始化时创建，销毁时 shutdown */
    private volatile ExecutorService speedTestExecutor;

    /** 应用上下文，用于定位缓存文件路径 */
    private Context context;

    /**
     * 测速完成回调接口，由调用方实现以接收最优上报 URL
     */
    public interface OnFastestDomainCallback {
        /**
         * 最优上报 URL 已确定
         * @param reportUrl 完整上报 URL
         */
        void onFastestDomain(String reportUrl);
    }

    /** 初始化 OkHttp 测速客户端与线程池 */
    public DomainManager() {
        // The 5-second connect and read timeouts bound each individual HEAD probe.
        this.speedTestClient = new OkHttpClient.Builder()
                .connectTimeout(SdkConfig.SPEED_TEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(SdkConfig.SPEED_TEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        // With more than ten domains, the extra probes wait in the pool queue until a thread frees
        // up.
        this.speedTestExecutor = Executors.newFixedThreadPool(10);
    }

    /**
     * 注入应用上下文（用于缓存文件定位）
     * @param context Application Context
     */
    public void init(Context context) {
        // Storing the application context means the files directory resolves the same way no
        // matter which context was passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * 对域名列表并发测速，将最优上报 URL 通过回调返回调用方
     *
     * <p>执行流程：</p>
     * <ol>
     *   <li>将域名列表持久化到缓存文件（下次启动可快速恢复）</li>
     *   <li>单域名时跳过 HEAD 测速，直接返回</li>
     *   <li>多域名并发向各域名发送 HEAD 请求，仅 HTTP 200 视为有效</li>
     *   <li>最先完成且状态码为 200 的域名胜出；全部失败则降级使用列表第一个</li>
     * </ol>
     *
     * @param domainList 候选域名列表
     * @param appId      项目 appId，用于拼接上报 URL
     * @param callback   测速完成后的回调，接收最优上报 URL
     */
    public void initWithDomains(List<String> domainList, String appId, OnFastestDomainCallback callback) {
        if (domainList == null || domainList.isEmpty()) {
            SdkLog.w(TAG, "域名列表为空");
            return;
        }
        // 线程池已关闭则重建，避免 shutdown 后无法再次测速
        synchronized (this) {
            // Synchronizing on this stops two concurrent callers from both replacing an executor
            // that shutdown() has stopped.
            if (speedTestExecutor.isShutdown()) {
                speedTestExecutor = Executors.newFixedThreadPool(10);
            }
        }
        // 持久化到缓存，下次启动时可快速恢复域名列表
        saveDomainCache(domainList);
        // 单域名直接返回，不进行测速
        if (domainList.size() == 1) {
            // With a single domain there is no network call, and the callback runs immediately on
            // the caller's thread.
            String reportUrl = ApiConfig.getReportUrl(domainList.get(0), appId);
            SdkLog.d(TAG, "单域名，跳过测速: " + domainList.get(0));
            callback.onFastestDomain(reportUrl);
            return;
        }
        // 构建并发测速任务：每个域名发送一次 HEAD 探测请求
        List<Callable<String>> tasks = new ArrayList<>();
        for (String domain : domainList) {
            // Each lambda captures its own loop domain, so each task probes exactly one URL.
            tasks.add(() -> {
                Request request = new Request.Builder()
                        .url(domain)
                        .head()
                        .build();
                try (Response response = speedTestClient.newCall(request).execute()) {
                    // SDK 域名探测仅以 HTTP 200 作为成功状态。
                    if (response.code() != 200) {
                        throw new IOException("non-200: " + response.code());
                    }
                    SdkLog.d(TAG, "域名响应 200: " + domain);
                    return ApiConfig.getReportUrl(domain, appId);
                }
            });
        }
        // invokeAny blocks the caller for up to 5 seconds in total and cancels the remaining
        // probes once one succeeds. Timeout, interruption and all-failed outcomes all land in the
        // catch block.
        String fastestReportUrl;
        try {
            // invokeAny：返回最快完成且无异常的任务结果，超时则抛 TimeoutException
            fastestReportUrl = speedTestExecutor.invokeAny(tasks, SdkConfig.SPEED_TEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            SdkLog.d(TAG, "最快域名: " + fastestReportUrl);
        } catch (Exception e) {
            // 所有域名均失败时，降级使用列表首个域名，避免 SDK 完全无法工作
            fastestReportUrl = ApiConfig.getReportUrl(domainList.get(0), appId);
            SdkLog.w(TAG, "测速全部失败，降级使用: " + domainList.get(0));
        }
        // For a non-empty list the callback fires exactly once, with either the winner or the
        // first domain. For an empty list it is never called.
        callback.onFastestDomain(fastestReportUrl);
    }

    /**
     * 从本地缓存文件加载上次保存的域名列表，重启时快速恢复
     *
     * @return 缓存的域名列表；文件不存在或读取失败时返回空列表
     */
    public List<String> loadDomainCache() {
        List<String> result = new ArrayList<>();
        if (context == null) return result;
        // Uses the same file name that saveDomainCache writes. Lines are joined without
        // separators, which is harmless for a JSON array.
        File cacheFile = new File(context.getFilesDir(), SdkConfig.DOMAIN_CACHE_FILE_NAME);
        if (!cacheFile.exists()) return result;
        try (BufferedReader br = new BufferedReader(new FileReader(cacheFile))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) content.append(line);
            // Malformed content is caught below, and the method returns whatever entries were
            // added before the error, usually none.
            JSONArray jsonArray = new JSONArray(content.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "加载域名缓存失败", e);
        }
        return result;
    }

    // ---- Private ----

    /**
     * 将域名列表序列化为 JSON 数组并写入缓存文件
     *
     * @param domainList 待持久化的域名列表
     */
    private void saveDomainCache(List<String> domainList) {
        if (context == null) return;
        try {
            // Each call rewrites the whole file with the current list, replacing any earlier list.
            JSONArray jsonArray = new JSONArray();
            for (String domain : domainList) jsonArray.put(domain);
            File cacheFile = new File(context.getFilesDir(), SdkConfig.DOMAIN_CACHE_FILE_NAME);
            try (FileWriter fw = new FileWriter(cacheFile)) {
                fw.write(jsonArray.toString());
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "保存域名缓存失败", e);
        }
    }

    /**
     * 关闭测速线程池并释放 HTTP 客户端资源
     */
    public void shutdown() {
        // The pool stops accepting tasks but lets running probes finish. evictAll closes the
        // client's idle pooled connections.
        speedTestExecutor.shutdown();
        speedTestClient.dispatcher().executorService().shutdown();
        speedTestClient.connectionPool().evictAll();
    }
}
