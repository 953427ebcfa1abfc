/*
 * Logs the designer into the application market over HTTP and caches the session cookie in static
 * state. Account name, password and experience code come from a JSON string stored under
 * "g3.market" in the JDT plugin preference store. getCookie posts the account and password as a
 * UTF-8 form to baseUrl + "/account/login" and keeps the first Set-Cookie value. Later calls reuse
 * that cookie until isConnect clears it and forces a new login.
 */
package dravedor.gdt.designer.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jdt.internal.ui.JavaPlugin;

public class MarketUtil {

    /**
     * Can be overridden with the system property dravedor.market.url. Because the field is public
     * and not final, code can also reassign it before a login.
     */
    public static String baseUrl = System.getProperty("dravedor.market.url", "https://app-market.example:55008/web");
    /**
     * A non-blank value makes getCookie return it without contacting the server. Only isConnect
     * resets it.
     */
    private static String cookie = null;
    /**
     * Set to the account name just before the login request is sent, so it changes even when that
     * login then fails.
     */
    private static String lastAccount = null;

    /**
     * 判断当前设计器连接的应用市场账号是否可用，用于判断是否能够使用应用市场功能
     */
    public static boolean isConnect() {
        // Clearing the cache makes getCookie log in again with the credentials now stored. No
        // configured account gives false. A rejected or failed login throws a RuntimeException
        // instead of returning false.
        cookie = null;
        if (StringUtils.isBlank(getCookie())) {
            return false;
        }
        return true;
    }

    public static String getUserAccount() {
        String username = "";
        String marketData = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
        if (StringUtils.isNotBlank(marketData)) {
            JSONObject marketDataJson = JSONObject.parseObject(marketData);
            // fastjson getString returns null for an absent key, so this can return null when the
            // stored JSON has no username. getPassword behaves the same way.
            username = marketDataJson.getString("username");
        }
        return username;
    }

    public static String getPassword() {
        String password = "";
        String marketData = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
        if (StringUtils.isNotBlank(marketData)) {
            JSONObject marketDataJson = JSONObject.parseObject(marketData);
            password = marketDataJson.getString("password");
        }
        return password;
    }

    public static String getExperienceCode() {
        String experienceCode = "";
        String marketData = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
        if (StringUtils.isNotBlank(marketData)) {
            JSONObject marketDataJson = JSONObject.parseObject(marketData);
            experienceCode = marketDataJson.getString("experienceCode");
        }
        // Unlike the account and password getters, an absent key is turned into an empty string
        // here.
        if (experienceCode == null) {
            return "";
        }
        return experienceCode;
    }

    public static String getCookie() {
        if (StringUtils.isNotBlank(cookie)) {
            if (lastAccount != null) {
                lastAccount.endsWith(getUserAccount());
            }
            return cookie;
        }
        String username = getUserAccount();
        // Without an account no request is made. The null result is what isConnect treats as not
        // connected.
        if (StringUtils.isBlank(username)) {
            return null;
        }

        lastAccount = username;
        String password = getPassword();

        try (CloseableHttpClient httpClient = HttpClients.createDefault();) {
            HttpPost httpPost = new HttpPost(baseUrl + "/account/login");
            // Only the connect timeout (5000 ms) is set. Socket and connection-request timeouts
            // keep the client defaults.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).build();
            httpPost.setConfig(requestConfig);
            // 添加请求参数
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("userAccount", username));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                // Every Java platform must support UTF-8, so the catch below is not expected to
                // run.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
            } catch (UnsupportedEncodingException e) {
            }
            // 执行请求并获取响应
            try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
                // This exception and the errcode one below are not IOExceptions, so they pass
                // through both handlers to the caller and the cookie stays null.
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new RuntimeException("应用市场网络请求错误, http code=" + response.getStatusLine().getStatusCode());
                }
                HttpEntity entity = response.getEntity();
                JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
                if (responseResult.getIntValue("errcode") != 0) {
                    throw new RuntimeException("账号校验错误：" + responseResult.getString("errmsg"));
                }
                Header setCookieHeader = response.getFirstHeader("Set-Cookie");
                // getFirstHeader returns null when the response carries no Set-Cookie header.
                cookie = setCookieHeader.getValue();
            } catch (IOException e) {
                // The inner handler covers sending the request and reading the body. The outer
                // handler covers creating and closing the client.
                throw new RuntimeException("应用市场登录校验错误", e);
            }
        } catch (IOException e) {
            throw new RuntimeException("应用市场登录校验错误", e);
        }
        return cookie;
    }

}
