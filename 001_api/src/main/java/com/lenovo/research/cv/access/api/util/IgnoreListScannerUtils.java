/*
 * Builds the ignore list that TokenInterceptor consults. For every controller class found under a
 * package path, each public method carrying NoToken contributes its mapping paths. Each path gets
 * the class-level RequestMapping value as a prefix, is turned into an anchored regex, and is filed
 * under the HTTP method names its mapping accepts. getIgnoreList walks the classes and prefixes
 * and merges the per-method maps that extractPath returns. extractPath reads one mapping
 * annotation and hands each path to pathToRegex. Each call builds a fresh map and keeps no state
 * between calls.
 */
package com.lenovo.research.cv.access.api.util;

import com.lenovo.research.cv.access.api.annotation.NoToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Collects, per HTTP method, the paths of controller methods marked with {@link NoToken}.
 */
public class IgnoreListScannerUtils {

    /**
     * Merges the patterns of every NoToken handler into one map. A handler reachable through
     * several class prefixes or HTTP methods adds one pattern per combination.
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, List<String>> getIgnoreList(String path) {
        Map<String, List<String>> ignoreList = new HashMap<>();

        // Results come keyed by annotation type. A class listed under both keys has its patterns
        // added twice, which only repeats entries, because the interceptor just counts matches.
        Map<Class<? extends Annotation>, Set<Class<?>>> classMap = AnnotationScannerUtils.scanClassesByAnnotations(
                path,
                Arrays.asList(RestController.class, Controller.class));
        classMap.getOrDefault(Controller.class, new HashSet<>()).forEach(clazz -> {
            // Only RequestMapping.value is read. A class without RequestMapping gets the single
            // prefix "". A class whose value array is empty, for example when it is set through
            // path, yields no prefixes, so none of its methods are registered.
            String[] prefixPathList = clazz.getAnnotation(RequestMapping.class) == null ? new String[]{""} : clazz.getAnnotation(RequestMapping.class).value();
            Arrays.stream(prefixPathList).forEach(prefixPath -> {
                // getMethods returns public methods including inherited ones, so NoToken on an
                // inherited public handler counts too.
                Arrays.stream(clazz.getMethods()).forEach(method -> {
                    Annotation noToken = method.getAnnotation(NoToken.class);
                    if (noToken != null) {
                        // Lists for the same HTTP method are appended, never replaced, so patterns
                        // from different handlers and prefixes accumulate.
                        extractPath(method, prefixPath).forEach((key, value) -> {
                            List<String> temp = ignoreList.getOrDefault(key, new ArrayList<>());
                            temp.addAll(value);
                            ignoreList.put(key, temp);
                        });
                    }
                });
            });
        });
        // Same walk for RestController classes, merging into the same map.
        classMap.getOrDefault(RestController.class, new HashSet<>()).forEach(clazz -> {
            String[] prefixPathList = clazz.getAnnotation(RequestMapping.class) == null ? new String[]{""} : clazz.getAnnotation(RequestMapping.class).value();
            Arrays.stream(prefixPathList).forEach(prefixPath -> {
                Arrays.stream(clazz.getMethods()).forEach(method -> {
                    Annotation noToken = method.getAnnotation(NoToken.class);
                    if (noToken != null) {
                        extractPath(method, prefixPath).forEach((key, value) -> {
                            List<String> temp = ignoreList.getOrDefault(key, new ArrayList<>());
                            temp.addAll(value);
                            ignoreList.put(key, temp);
                        });
                    }
                });
            });
        });

        // Only method names that received at least one pattern appear as keys. The interceptor
        // treats an absent key as an empty list.
        return ignoreList;
    }

    /**
     * Returns HTTP method name to regex list for one handler. Only the first annotation found, in
     * the order RequestMapping, GetMapping, PostMapping, PatchMapping, DeleteMapping, PutMapping,
     * is used, and any later ones on the same method are ignored. When both value and path are
     * empty the map stays empty, so a NoToken handler mapped only by its class prefix is never
     * ignored.
     */
    private static Map<String, List<String>> extractPath(Method method, String prefixPath) {
        Map<String, List<String>> result = new HashMap<>();

        RequestMapping requestAnnotation = method.getAnnotation(RequestMapping.class);
        if (requestAnnotation != null) {

            RequestMethod[] methods = requestAnnotation.method();
            if (methods.length == 0) {
                // An unrestricted RequestMapping is treated as these five methods only, so HEAD or
                // OPTIONS get no entry. Because methods is empty here, toArray allocates a new
                // five-element array.
                methods = Arrays.asList(
                        RequestMethod.DELETE,
                        RequestMethod.GET,
                        RequestMethod.PATCH,
                        RequestMethod.POST,
                        RequestMethod.PUT).toArray(methods);
            }
            // value wins, and path is read only when value is empty; the two are never combined.
            // Each path is joined to the prefix by plain concatenation, so "/api" + "/items" gives
            // "/api/items", with no slash added or removed.
            if (requestAnnotation.value().length > 0) {
                Arrays.stream(methods).forEach(requestMethod -> {
                    // getOrDefault lets a method named twice in the annotation append rather than
                    // overwrite.
                    List<String> paths = result.getOrDefault(
                            requestMethod.name(),
                            new ArrayList<>());
                    paths.addAll(
                            Arrays.stream(requestAnnotation.value())
                                    .map(item -> prefixPath + item)
                                    .map(IgnoreListScannerUtils::pathToRegex)
                                    .collect(Collectors.toList()));
                    result.put(requestMethod.name(), paths);
                });
            } else if (requestAnnotation.path().length > 0) {
                // Same as above, but reading the path attribute.
                Arrays.stream(methods).forEach(requestMethod -> {
                    List<String> paths = result.getOrDefault(
                            requestMethod.name(),
                            new ArrayList<>());
                    paths.addAll(
                            Arrays.stream(requestAnnotation.path())
                                    .map(item -> prefixPath + item)
                                    .map(IgnoreListScannerUtils::pathToRegex)
                                    .collect(Collectors.toList()));
                    result.put(requestMethod.name(), paths);
                });
            }

            // Returning here keeps a RequestMapping handler from also being read through a
            // shortcut annotation.
            return result;
        }

        // Each shortcut annotation below fills only its own method key, with the same
        // value-over-path rule and prefix concatenation.
        GetMapping getAnnotation = method.getAnnotation(GetMapping.class);
        if (getAnnotation != null) {
            if (getAnnotation.value().length > 0) {
                List<String> temp = result.getOrDefault("GET", new ArrayList<>());
                temp.addAll(Arrays.stream(getAnnotation.value())
                        .map(item -> prefixPath + item)
                        .map(IgnoreListScannerUtils::pathToRegex)
                        .collect(Collectors.toList()));
                result.put("GET", temp);
            } else if (getAnnotation.path().length > 0) {
                List<String> temp = result.getOrDefault("GET", new ArrayList<>());
                temp.addAll(Arrays.stream(getAnnotation.path())
                        .map(item -> prefixPath + item)
                        .map(IgnoreListScannerUtils::pathToRegex)
                        .collect(Collectors.toList()));
                result.put("GET", temp);
            }

            return result;
        }

        PostMapping postAnnotation = method.getAnnotation(PostMapping.class);
        if (postAnnotation != null) {
            if (postAnnotation.value().length > 0) {
                List<String> temp = result.getOrDefault("POST", new ArrayList<>());
                temp.addAll(Arrays.stream(postAnnotation.value())
                        .map(item -> prefixPath + item)
                        .map(IgnoreListScannerUtils::pathToRegex)
                        .collect(Collectors.toList()));
                result.put("POST", temp);
            } else if (postAnnotation.path().length > 0) {
                List<String> temp = result.getOrDefault("POST", new ArrayList<>());
                temp.addAll(Arrays.stream(postAnnotation.path())
                        .map(item -> prefixPath + item)
                        .map(IgnoreListScannerUtils::pathToRegex)
                        .collect(Collectors.toList()));
                result.put("POST", temp);
            }

            return result;
        }

        PatchMapping patchAnnotation = method.getAnnotation(PatchMapping.class);
        if (patchAnnotation != null) {
            if (patchAnnotation.value().length > 0) {
                List<String> temp = result.getOrDefault("PATCH", new ArrayList<>());
                temp.addAll(Arrays.stream(patchAnnotation.value())
                        .map(item -> prefixPath + item)
                        .map(IgnoreListScannerUtils::pathToRegex)
                        .collect(Collectors.toList()));
                result.put("PATCH", temp);
            } else if (patchAnnotation.path().length > 0) {
                List<String> temp = result.getOrDefault("PATCH", new ArrayList<>());
                temp.addAll(Arrays.stream(patchAnnotation.path())
                        .map(item -> prefixPath + item)
                        .map(IgnoreListScannerUtils::pathToRegex)
                        .collect(Collectors.toList()));
                result.put("PATCH", temp);
            }

            return result;
        }

        DeleteMapping deleteAnnotation = method.getAnnotation(DeleteMapping.class);
        if (deleteAnnotation != null) {
            if (deleteAnnotation.value().length > 0) {
                List<String> temp = result.getOrDefault("DELETE", new ArrayList<>());
                temp.addAll(Arrays.stream(deleteAnnotation.value())
                        .map(item -> prefixPath + item)
                        .map(IgnoreListScannerUtils::pathToRegex)
                        .collect(Collectors.toList()));
                result.put("DELETE", temp);
            } else if (deleteAnnotation.path().length > 0) {
                List<String> temp = result.getOrDefault("DELETE", new ArrayList<>());
                temp.addAll(Arrays.stream(deleteAnnotation.path())
                        .map(item -> prefixPath + item)
                        .map(IgnoreListScannerUtils::pathToRegex)
                        .collect(Collectors.toList()));
                result.put("DELETE", temp);
            }

            return result;
        }

        PutMapping putAnnotation = method.getAnnotation(PutMapping.class);
        if (putAnnotation != null) {
            if (putAnnotation.value().length > 0) {
                List<String> temp = result.getOrDefault("PUT", new ArrayList<>());
                temp.addAll(Arrays.stream(putAnnotation.value())
                        .map(item -> prefixPath + item)
                        .map(IgnoreListScannerUtils::pathToRegex)
                        .collect(Collectors.toList()));
                result.put("PUT", temp);
            } else if (putAnnotation.path().length > 0) {
                List<String> temp = result.getOrDefault("PUT", new ArrayList<>());
                temp.addAll(Arrays.stream(putAnnotation.path())
                        .map(item -> prefixPath + item)
                        .map(IgnoreListScannerUtils::pathToRegex)
                        .collect(Collectors.toList()));
                result.put("PUT", temp);
            }

            return result;
        }

        // Without any mapping annotation the NoToken marker has no effect.
        return result;
    }

    /**
     * Each {name} placeholder becomes a group that accepts either an identifier or digits, and the
     * rest of the path is kept as regex text. Example: "/user/{id}/info" becomes
     * ^/user/([a-zA-Z_][a-zA-Z0-9_]*|\d*)/info$. That matches "/user/42/info", "/user/bob/info"
     * and, since \d* allows nothing, "/user//info", but not "/user/a-b/info".
     */
    private static String pathToRegex(String path) {
        // A placeholder name must start with a letter or underscore. Templates like {1x} or
        // {id:\d+} are not replaced.
        String regex = "\\{[a-zA-Z_][a-zA-Z0-9_]*}";
        Matcher matcher = Pattern.compile(regex).matcher(path);
        // replaceAll treats backslash as an escape, so the doubled backslash becomes a single \d
        // in the result. The ^ and $ anchors make the interceptor's find() require a whole-URI
        // match.
        return "^" + matcher.replaceAll("([a-zA-Z_][a-zA-Z0-9_]*|\\\\d*)") + "$";
    }

}
