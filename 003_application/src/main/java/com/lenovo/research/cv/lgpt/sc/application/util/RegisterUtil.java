/*
 * Keeps the service's settings, ports and passwords in the current user's Java Preferences node
 * "ai.service", shared by every method through the node field. Plain getters return the stored
 * string or an empty one. The defaulting, port and password getters write a fresh value back when
 * nothing usable is stored, so later calls return that value.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import com.github.windpapi4j.InitializationFailedException;
import com.github.windpapi4j.WinAPICallFailedException;
import com.github.windpapi4j.WinDPAPI;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterUtil {


    private static final Logger log = LoggerFactory.getLogger(RegisterUtil.class);
    public static final String REGISTER_FOLDER = "ai.service";

    public static final Preferences node = Preferences.userRoot().node(REGISTER_FOLDER);

    /**
     * Ports handed out by getAvailablePort in this JVM, so two keys never get the same port;
     * entries are never removed.
     */
    public static Set<Integer> portSet = new HashSet<Integer>();

    public static String getValueByKey(String key){
        return node.get(key,"");
    }

    /**
     * An empty stored value counts as missing, so defaultValue is saved and returned.
     */
    public static String getValueByKeyWithDefault(String key,String defaultValue){
        String currentValue = node.get(key,"");
        if (currentValue.isEmpty()){
            node.put(key,defaultValue);
            return defaultValue;
        }
        return currentValue;
    }

    public static void setValueByKey(String key,String val){
        node.put(key, val);
    }

    public static String getPortByKey(String key){
        String portNumber = node.get(key,"");
        // A stored value that is not an integer makes parseInt throw NumberFormatException. A port
        // that can't be bound now is replaced and saved, as an empty string if no port could be
        // found.
        if("".equals(portNumber) || !  isPortAvailable(Integer.parseInt(portNumber))){
            portNumber = getAvailablePort();
            node.put(key, portNumber);
        }
        return portNumber;
    }

    private static boolean isPortAvailable(int port) {
        try {
            ServerSocket serverSocket = new ServerSocket(port);
            serverSocket.close();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static String getAvailablePort(){
        while(true) {
            // Port 0 lets the OS pick a free port, and the socket is closed before the caller
            // binds it; picks already in portSet are retried.
            try (ServerSocket socket = new ServerSocket(0)) {
                int port = socket.getLocalPort();
                if (!portSet.contains(port)) {
                    portSet.add(port);
                    return Integer.toString(port);
                }
            }catch (Exception e){
                return "";
            }
        }
    }

    public static String getPassword(String key,int length) throws InitializationFailedException, WinAPICallFailedException {
        WinDPAPI winDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
        String base64Pw = node.get(key,"");
        // A new password is generated only when nothing is stored; once a value exists, length is
        // ignored.
        if (Optional.ofNullable(base64Pw).map(String::isEmpty).orElse(true)){
            String pw =  generatePassword(length);
            byte[] pwBytes = pw.getBytes(StandardCharsets.UTF_8);
            // Only the DPAPI-protected bytes, Base64-encoded, are stored; UI_FORBIDDEN makes a
            // call that would prompt the user fail instead.
            byte[] encryptedBytes =  winDPAPI.protectData(pwBytes);
            node.put(key,Base64.getEncoder().encodeToString(encryptedBytes));
            return pw;
        }
        else{
            // Reverses the storage steps: Base64 decode, DPAPI unprotect, UTF-8 decode.
            byte[] decodeBytes = Base64.getDecoder().decode(base64Pw);
            byte[] decryptedBytes = winDPAPI.unprotectData(decodeBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        }
    }

    private static String generatePassword(int length){
        SecureRandom sr = new SecureRandom();
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()-=_<>?./:\"'{}[]+";
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int index = sr.nextInt(characters.length());
            pw.append(characters.charAt(index));
        }
        return pw.toString();
    }

}
