package com.lenovo.research.cv.access.starter.demo;

import com.lenovo.research.cv.access.api.annotation.AccessCheck;
import com.lenovo.research.cv.access.api.annotation.Logical;
import com.lenovo.research.cv.access.api.annotation.NoToken;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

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
}
