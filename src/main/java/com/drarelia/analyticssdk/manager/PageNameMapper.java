/*
 * Turns page identifiers into a stable page key and a display name for analytics. Keys come from a
 * host-supplied PageKeyProvider, from a @PageRoute annotation, or from the class name. Free-form
 * keys are normalized by canonicalKey and can be folded by registered dynamic routes, so that
 * "/order/1" and "/order/2" both map to one stable key. Names are looked up in custom mappings,
 * then annotation names, then the default table, then the route name, and finally fall back to the
 * key itself. All state is static and held in concurrent collections, so registration and lookup
 * can run on any thread.
 */
package com.drarelia.analyticssdk.manager;

import android.app.Activity;

import com.drarelia.analyticssdk.annotation.PageRoute;
import com.drarelia.analyticssdk.utils.SdkLog;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 页面映射管理器
 *
 * 提供 Activity 类名到页面名称的映射功能
 * 支持自定义映射配置，便于统计和分析
 */
public class PageNameMapper {
    private static final String TAG = "PageNameMapper";
    /** 默认的内置映射表 */
    private static final Map<String, String> defaultMap = new ConcurrentHashMap<>();
    /** 自定义映射表：用于保存由用户运行时动态添加的映射关系，与默认 map 互不干扰，提供灵活的映射扩展能力。 */
    private static final Map<String, String> customMap = new ConcurrentHashMap<>();
    /**
     * Key → 名称 的运行时映射，由 {@link #getPageKey(Class)} 写入，保存注解中定义的 name。
     */
    private static final Map<String, String> annotationNameMap = new ConcurrentHashMap<String, String>();

    /**
     * 注解键缓存：将 {@code Class → pageKey} 的解析结果缓存起来，避免每次通过反射读取注解。
     * 使用 {@link ConcurrentHashMap#putIfAbsent} 来执行缓存存储，保证在并发下不会重复计算。
     */
    private static final ConcurrentHashMap<Class<?>, String> annotationKeyCache = new ConcurrentHashMap<>();

    /**
     * 自定义 pageKey 生成器：让 Host App 替换 SDK 的默认 key 计算逻辑。
     * 优先级高于 {@link PageRoute} 注解，设为 {@code null} 时走注解/默认规则。
     */
    private static volatile PageKeyProvider customPageKeyProvider = null;

    /**
     * 动态路由表。优先匹配，解决 /order/123 与 /order/456 指向同一稳定 key 的问题。
     */
    private static final List<DynamicRoute> dynamicRoutes = new CopyOnWriteArrayList<>();

    /**
     * getPageName 的查表顺序：custom → 注解已注册名称 → 默认映射 → 动态路由名称 → key 本身
     * <p>
     * 入参会先经过 {@link #canonicalKey(String)} 规范化（去查询参数、去尾斜杠等），再按优先级查表。
     * </p>
     *
     * @param pageKey 原始 pageKey（或已规范化的稳定 pageKey）
     * @return 配置的页面名称；未命中时返回规范化后的 key 本身
     */
    public static String getPageName(String pageKey) {
        // Normalizing first means "order/", "/order?x=1" and "/order" all hit the same map
        // entries.
        pageKey = canonicalKey(pageKey);
        String hit = customMap.get(pageKey);
        if (hit != null) return hit;

        hit = annotationNameMap.get(pageKey);
        if (hit != null) return hit;

        hit = defaultMap.get(pageKey);
        if (hit != null) return hit;

        DynamicRoute route = findDynamicRoute(pageKey);
        // A stable key finds its route too, so "/order" under route "/order/{id}" gets its name.
        if (route == null) route = findRouteByStableKey(pageKey);
        // A route contributes only a non-empty name. With an empty name, "/order/5" under route
        // "/order/{id}" returns "/order/5" itself.
        if (route != null && !route.pageName.isEmpty()) return route.pageName;

        return pageKey;
    }

    /**
     * 添加单个自定义映射,仅管理 custom
     * @param pageKey   页面标识
     * @param pageName  页面名称
     */
    public static void addMapping(String pageKey, String pageName) {
        // A null name is stored as "", and getPageName returns that "" because only a missing
        // entry counts as a miss there.
        customMap.put(canonicalKey(pageKey), pageName == null ? "" : pageName);
    }

    /**
     * 批量添加自定义映射
     * @param map 映射表,key 为页面标识,value 为页面名称
     */
    public static void addMappings(Map<String, String> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            addMapping(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 清空所有自定义映射
     */
    public static void clearCustom() {
        customMap.clear();
    }

    /** 注册一个动态路由。例如 /order/{id} 映射到稳定 key /order。 */
    public static void registerDynamicRoute(String routePattern, String stablePageKey, String pageName) {
        String pattern = canonicalKey(routePattern);
        String stableKey = canonicalKey(stablePageKey);
        // A null, blank or query-only argument canonicalizes to "/unknown", so it is rejected
        // along with a literal "/unknown".
        if ("/unknown".equals(pattern) || "/unknown".equals(stableKey)) {
            throw new IllegalArgumentException("动态路由 pattern 与 stablePageKey 均不能为空");
        }
        // Inserting at index 0 makes the newest route win when patterns overlap. The copy-on-write
        // list lets lookups iterate without locking while routes are being registered.
        dynamicRoutes.add(0, new DynamicRoute(pattern, stableKey, pageName == null ? "" : pageName.trim()));
    }

    public static void clearDynamicRoutes() {
        dynamicRoutes.clear();
    }

    /**
     * 将候选 key 解析为稳定 key 和展示名称。
     * 动态路由优先；未命中动态路由时仅做规范化（去除查询/锚点等），保留路径参数。
     */
    public static PageInfo resolvePage(String candidatePageKey, String fallbackName) {
        // Example: with route "/order/{id}" mapped to stable key "/order" and name "Order",
        // resolvePage("/order/42?from=push", "") gives ("/order", "Order"). Without a route,
        // "/cart/" gives "/cart" and a name from the maps, then the fallback, then "/cart".
        String candidate = canonicalKey(candidatePageKey);
        DynamicRoute route = findDynamicRoute(candidate);
        if (route != null) {
            String name = route.pageName.isEmpty()
                    ? nameForStableKey(route.stablePageKey, fallbackName)
                    : route.pageName;
            return new PageInfo(route.stablePageKey, name);
        }
        return new PageInfo(candidate, nameForStableKey(candidate, fallbackName));
    }

    /** 测试专用方法,清除所有映射表。不对外提供给客户调用 */
    static void clearAllForTest() {
        // defaultMap and the key provider are not reset here.
        customMap.clear();
        dynamicRoutes.clear();
        annotationNameMap.clear();
        annotationKeyCache.clear();
    }

    /**
     * 自定义 pageKey 生成器设置器，{@link #getPageKey(Activity)} 会优先调用它
     * @param provider 提供页面 key 的回调；传 {@code null} 恢复注解优先逻辑
     */
    public static void setPageKeyProvider(PageKeyProvider provider) {
        customPageKeyProvider = provider;
    }

    /**
     * 由类（Activity / Fragment / Dialog）直接解析页面 key。
     * */
    public static String getPageKey(Class<?> c) {
        if (c == null) return "/unknown";
        // A cached key is returned without reflection. Class-derived keys are never canonicalized
        // or passed through dynamic routes.
        String cached = annotationKeyCache.get(c);
        if (cached != null) {
            return cached;
        }

        String pageKey;
        try {
            PageRoute pr = c.getAnnotation(PageRoute.class);
            if (pr != null) {
                String key = pr.key();
                // An annotation with an empty key() still uses the class-name derivation, but its
                // name() is recorded under that derived key.
                if (key == null || key.isEmpty()) {
                    key = deriveKeyFromSimpleName(c.getSimpleName());
                }
                pageKey = key;
                // Recording name() under the canonical key, the form that getPageName and
                // nameForStableKey look up, is what lets them find the annotation's display name.
                annotationNameMap.put(canonicalKey(pageKey), pr.name());
            } else {
                pageKey = deriveKeyFromSimpleName(c.getSimpleName());
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "注解读取失败，使用类名推导", e);
            // On a reflection failure no annotation name is recorded, so the name falls back to
            // the key.
            pageKey = deriveKeyFromSimpleName(c.getSimpleName());
        }

        // putIfAbsent：并发场景下若另一线程已写入，直接采用它（同样值），避免覆盖；
        // 返回值 == null 说明本线程写入成功，用 pageKey；否则用另一线程写入的值。
        String exist = annotationKeyCache.putIfAbsent(c, pageKey);
        return exist != null ? exist : pageKey;
    }

    /**
     * Activity 版 {@link #getPageKey(Class)}：先走 {@link #customPageKeyProvider} 自定义分支，
     * 再降级到类解析，保证任一异常都不影响主流程。
     */
    public static String getPageKey(Activity activity) {
        if (activity == null) return "/unknown";
        if (customPageKeyProvider != null) {
            try {
                String key = customPageKeyProvider.getPageKey(activity);
                if (key != null && !key.isEmpty()) {
                    // Provider keys go through resolvePage, so they are canonicalized and folded
                    // by dynamic routes before being returned.
                    return resolvePage(key, "").pageKey;
                }
            } catch (Exception e) {
                SdkLog.w(TAG, "自定义 pageKey 生成器执行失败，使用默认逻辑", e);
            }
        }
        // The class path ignores dynamic routes, because a class-derived key such as "/main" has
        // no variable segments.
        return getPageKey(activity.getClass());
    }

    /**
     * 推荐的统一入口：{@link #getPageKey(Activity)} + {@link #getPageName(String)} 组合，
     * 同时返回稳定标识和展示名称。
     * <p>
     * 选择优先级：
     * <ol>
     *   <li>{@link #customPageKeyProvider} 生成的稳定 key</li>
     *   <li>{@code @PageRoute} 注解 {@code key()} / 类名推导</li>
     *   <li>{@link #deriveKeyFromSimpleName(String)}</li>
     * </ol>
     */
    public static PageInfo getPage(Activity activity) {
        // A null activity gets "/unknown" as both its key and its name.
        if (activity == null) return new PageInfo("/unknown", "/unknown");
        if (customPageKeyProvider != null) {
            try {
                String p = customPageKeyProvider.getPageKey(activity);
                if (p != null && !p.trim().isEmpty()) {
                    // The fallback name is "", so an unmapped stable key becomes its own display
                    // name.
                    return resolvePage(p, "");
                }
            } catch (Exception e) {
                SdkLog.w(TAG, "自定义 pageKey 生成器执行失败，使用默认逻辑", e);
            }
        }
        String key = getPageKey(activity.getClass());
        // getPageName re-canonicalizes the key and can pick up a dynamic route's name.
        return new PageInfo(key, getPageName(key));
    }

    /**
     * 从类名后缀推导稳定 key（剥离末尾 "Activity" 后转为 "/xxx"）。
     * <ul>
     *   <li>{@code "MainActivity" → "/main"}</li>
     *   <li>{@code "DetailActivity" → "/detail"}</li>
     *   <li>{@code "Activity" → "/unknown"}（剥离后为空）</li>
     * </ul>
     * @param simpleName 类的简单名（{@code Class#getSimpleName()}）
     * @return 形如 "/xxx" 的 key；输入空或删除 Activity 后为空时返回 "/unknown"
     */
    public static String deriveKeyFromSimpleName(String simpleName) {
        if (simpleName == null || simpleName.isEmpty()) return "/unknown";
        // Lowercasing happens before the suffix check, so "MainActivity" becomes "/main". Only an
        // "activity" suffix is stripped, so "OrderDetailFragment" becomes "/orderdetailfragment".
        String key = simpleName.toLowerCase(Locale.ROOT);
        if (key.endsWith("activity")) key = key.substring(0, key.length() - "activity".length());
        if (key.isEmpty()) return "/unknown";
        return "/" + key;
    }

    /** 稳定 key 对应的展示名称查找优先级：customMap → annotationNameMap → defaultMap → fallback。 */
    private static String nameForStableKey(String stablePageKey, String fallbackName) {
        String hit = customMap.get(stablePageKey);
        // Here empty mapped names count as misses, unlike in getPageName, so the lookup moves on
        // to the next map.
        if (hit != null && !hit.isEmpty()) return hit;
        hit = annotationNameMap.get(stablePageKey);
        if (hit != null && !hit.isEmpty()) return hit;
        hit = defaultMap.get(stablePageKey);
        if (hit != null && !hit.isEmpty()) return hit;
        String fallback = fallbackName == null ? "" : fallbackName.trim();
        // Example: nothing mapped for "/cart" and fallback " Cart " returns "Cart". With a null
        // fallback it returns "/cart".
        return fallback.isEmpty() ? stablePageKey : fallback;
    }

    private static DynamicRoute findDynamicRoute(String pageKey) {
        // Routes are tried in list order, newest first, and the first match wins.
        for (DynamicRoute route : dynamicRoutes) {
            if (route.matches(pageKey)) {
                return route;
            }
        }
        return null;
    }

    private static DynamicRoute findRouteByStableKey(String stablePageKey) {
        for (DynamicRoute route : dynamicRoutes) {
            if (route.stablePageKey.equals(stablePageKey)) {
                return route;
            }
        }
        return null;
    }

    private static String canonicalKey(String pageKey) {
        if (pageKey == null) return "/unknown";
        String key = pageKey.trim();
        // The key is cut at whichever of '?' or '#' comes first, so "a#b?c" keeps only "a".
        int cut = firstSuffixIndex(key);
        if (cut >= 0) key = key.substring(0, cut);
        if (key.isEmpty()) return "/unknown";
        if (!key.startsWith("/")) key = "/" + key;
        // Repeated slashes are collapsed one pass at a time, so "a//b" becomes "/a/b" and "///"
        // becomes "/".
        while (key.contains("//")) {
            key = key.replace("//", "/");
        }
        // A trailing slash is removed except on the root, so "/order/" becomes "/order" while "/"
        // stays "/".
        if (key.length() > 1 && key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }

    private static int firstSuffixIndex(String key) {
        int q = key.indexOf('?');
        int h = key.indexOf('#');
        // -1 means neither character is present, so canonicalKey keeps the whole key.
        if (q < 0) return h;
        if (h < 0) return q;
        return Math.min(q, h);
    }

    private static final class DynamicRoute {
        final String pattern;
        final String stablePageKey;
        final String pageName;

        DynamicRoute(String pattern, String stablePageKey, String pageName) {
            this.pattern = pattern;
            this.stablePageKey = stablePageKey;
            this.pageName = pageName;
        }

        /**
         * Segments are compared pairwise, and all key segments must be consumed. For example,
         * "/order/{id}" matches "/order/123" but not "/order/123/detail".
         */
        boolean matches(String pageKey) {
            String[] p = split(pattern);
            String[] k = split(pageKey);
            int i = 0;
            for (; i < p.length; i++) {
                String part = p[i];
                if ("*".equals(part)) {
                    return i == p.length - 1;
                }
                if (i >= k.length) return false;
                // A placeholder segment accepts any single key segment, but still requires that
                // the segment exists.
                if (isPlaceholder(part)) continue;
                if (!part.equals(k[i])) return false;
            }
            return i == k.length;
        }

        private static String[] split(String key) {
            if ("/".equals(key)) return new String[0];
            String trimmed = key.startsWith("/") ? key.substring(1) : key;
            return trimmed.split("/");
        }

        private static boolean isPlaceholder(String part) {
            // A bare "{}" or ":" is not a placeholder and is compared literally.
            return (part.startsWith("{") && part.endsWith("}") && part.length() > 2)
                    || (part.startsWith(":") && part.length() > 1);
        }
    }
    public static final class PageInfo {
        public final String pageKey;
        public final String pageName;
        // 设计为不可变（final 字段，无 setter）
        private PageInfo(String pageKey,String pageName){
            this.pageKey = pageKey;
            this.pageName = pageName;
        }
    }

    /**
     * 自定义 pageKey 生成器接口，可用于按参数产生动态 key，与标准注解 {@link PageRoute} 不同。
     */
    public interface PageKeyProvider{
        /**
         * 为给定 Activity 生成稳定的页面 key。
         * @param activity 当前 Activity，不会为空
         * @return 非空字符串作为最终 key；返回 null 或空串时，由 SDK 降级到注解/默认规则
         */
        String getPageKey(Activity activity);
    }
}
