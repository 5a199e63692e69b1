package com.lenovo.research.cv.lgpt.sc.application.aop;

import com.github.windpapi4j.WinDPAPI;
import com.lenovo.research.cv.lgpt.sc.application.annotation.DecryptParameter;
import com.lenovo.research.cv.lgpt.sc.application.annotation.EncryptParameter;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Encrypts and decrypts String fields with Windows DPAPI.
 */
@Aspect
@Component
public class EncryptParameterAspect {

    private static final Logger log = LoggerFactory.getLogger(EncryptParameterAspect.class);

    @Pointcut("@annotation(com.lenovo.research.cv.lgpt.sc.application.annotation.EncryptParameter)")
    public void encryptPointcut() {
        // NOP, pointcut for methods annotated with EncryptParameter
    }

    @Around("encryptPointcut() && @annotation(encryptParameter)")
    public Object encryptParameters(ProceedingJoinPoint joinPoint, EncryptParameter encryptParameter) throws Throwable {
        // The UI-forbidden flag makes DPAPI fail instead of prompting, since this runs inside a
        // service request.
        WinDPAPI winDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
        Object[] args = joinPoint.getArgs();
        //Traverse the parameters
        for (Object arg : args) {
            //Skip null arguments
            if (arg != null) {
                Class<?> poClass = arg.getClass();
                //get all declared variables
                Field[] fields = poClass.getDeclaredFields();
                // Only fields declared on the argument's own class are changed, not inherited
                // ones. The argument object is changed in place, so the caller sees the encrypted
                // values after the call.
                for (Field field : fields) {
                    field.setAccessible(true);
                    //Check if it is a String type
                    if (field.getType() == String.class) {
                        String original = (String) field.get(arg);
                        // Null strings are left null; an empty string is still encrypted.
                        if (original == null) {
                            continue;
                        }
                        //encrypt String type
                        byte[] encryptedBytes = winDPAPI.protectData(original.getBytes(StandardCharsets.UTF_8));
                        // Modify the value of the variable, and replace the old value with the encrypted value.
                        field.set(arg, Base64.getEncoder().encodeToString(encryptedBytes));
                    }
                }
            }
        }

        return joinPoint.proceed();
    }


    @Pointcut("@annotation(com.lenovo.research.cv.lgpt.sc.application.annotation.DecryptParameter)")
    public void decryptPointcut() {
        // NOP, pointcut for methods annotated with DecryptParameter
    }

    @Around("decryptPointcut() && @annotation(decryptParameter)")
    public Object decryptResult(ProceedingJoinPoint joinPoint, DecryptParameter decryptParameter) throws Throwable {
        WinDPAPI winDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
        //Get target method response object
        Object result = joinPoint.proceed();
        //Response result is not null
        if (result != null) {
            //Get the class
            Class<?> resultType = result.getClass();

            //get all declared variables
            Field[] fields = resultType.getDeclaredFields();
            // This mirrors the encrypt side: declared String fields only, and the returned object
            // is changed in place. A value that is not Base64 or not DPAPI data throws and fails
            // the call.
            for (Field field : fields) {
                field.setAccessible(true);
                // Check if it is String type
                if (field.getType() == String.class) {
                    String original = (String) field.get(result);
                    if (original == null) {
                        continue;
                    }
                    //decrypt String type
                    byte[] decryptedBytes = winDPAPI.unprotectData(Base64.getDecoder().decode(original));
                    //Set the decrypted value
                    field.set(result, new String(decryptedBytes, StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}
