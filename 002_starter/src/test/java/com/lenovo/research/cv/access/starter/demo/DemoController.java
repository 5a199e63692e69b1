/*
 * Handlers that the starter tests call. The /api/v1 ones return the user held in the
 * userThreadLocal bean, which the token tests expect to read anonymous on @NoToken paths and the
 * authorizer's name otherwise. The /checked ones return ok once the AccessCheck aspect lets them
 * run.
 */
package com.lenovo.research.cv.access.starter.demo;

import com.lenovo.research.cv.access.api.annotation.AccessCheck;
import com.lenovo.research.cv.access.api.annotation.IResourceExtractor;
import com.lenovo.research.cv.access.api.annotation.Logical;
import com.lenovo.research.cv.access.api.annotation.NoToken;
import jakarta.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import java.util.List;

@RestController
public class DemoController {

    @Autowired
    @Qualifier("userThreadLocal")
    private ThreadLocal<String> user;

    @NoToken
    @GetMapping("/api/v1/open")
    public String open() {
        return user.get();
    }

    @GetMapping("/api/v1/secret")
    public String secret() {
        return user.get();
    }

    @NoToken
    @RequestMapping("/api/v1/notes")
    public String notes() {
        return user.get();
    }

    @GetMapping("/api/v1/notes/private")
    public String privateNotes() {
        return user.get();
    }

    @NoToken
    @RequestMapping("/api/v1/tags/{tag}")
    public String tag() {
        return user.get();
    }

    /**
     * No logical is given here, and AccessCheckTest expects this handler to be refused when either
     * action is refused.
     */
    @AccessCheck(actionList = {"read", "write"})
    @GetMapping("/checked/all")
    public String all() {
        return "ok";
    }

    @AccessCheck(actionList = {"write", "read"}, logical = Logical.OR)
    @GetMapping("/checked/any")
    public String any() {
        return "ok";
    }

    @AccessCheck(actionList = "read", resourceExtractor = FolderExtractor.class)
    @GetMapping("/checked/folder")
    public String folder() {
        return "ok";
    }

    /**
     * The folder named in the request is the resource.
     */
    public static class FolderExtractor implements IResourceExtractor {
        @Override
        public List<String> extractResource(HttpServletRequest request) {
            // The name parameter becomes the only resource, so name=R&D is checked as the resource
            // R&D.
            return List.of(request.getParameter("name"));
        }
    }
}
