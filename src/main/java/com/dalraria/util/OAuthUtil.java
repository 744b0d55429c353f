/*
 * Builds an OAuth authorization-code request with PKCE and reads its redirect: it makes a random
 * verifier and state, derives a challenge from the verifier, fills a parameter template into the
 * authorization URL, wraps it in a browser intent, and extracts the code or error from the
 * returned URL. The verifier, challenge and state live in static fields shared by all callers, so
 * one flow reuses them until clearCache runs. Callers fetch the verifier first, pass it to
 * getCodeChallenge, then hand the challenge and state to produceAuthCodeUrl.
 */
package com.dalraria.util;

import android.content.Intent;
import android.net.Uri;

import com.dalraria.BuildConfig;
import com.dalraria.enums.OAuthDigest;

import java.security.SecureRandom;
import java.util.Map;

/**
 * OAuth state/codeVerifier generation, cache, get
 */
public class OAuthUtil {
  private static String m_CodeVerifier = "";
  private static String m_CodeChallenge = "";
  private static String m_RandomState = "";
  public static final String HOST = "redirect";

  /**
   * Run before a new flow, or a same-length request returns the previous flow's values.
   */
  public static void clearCache() {
    m_CodeVerifier = "";
    m_CodeChallenge = "";
    m_RandomState = "";
  }

  /**
   * Returns the cached verifier when its length equals iCodeVerifierLen, so the challenge and the
   * token request see the same value; a different length makes a new one.
   */
  public static String getCodeVerifier(int iCodeVerifierLen) {
    if (m_CodeVerifier!=null && !m_CodeVerifier.isEmpty() && m_CodeVerifier.length() == iCodeVerifierLen){
      return m_CodeVerifier;
    }
    // Each character is drawn by SecureRandom from 36 uppercase letters and digits.
    String candidateChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    SecureRandom random = new SecureRandom();
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < iCodeVerifierLen; i++) {
      builder.append(candidateChars.charAt(random.nextInt(candidateChars.length())));
    }
    m_CodeVerifier = builder.toString();
    return m_CodeVerifier;
  }

  /**
   * The state follows the verifier's rule: it is reused while the requested length matches.
   */
  public static String GetRandomState(int iStateLen) {
    if (m_RandomState!=null && !m_RandomState.isEmpty() && m_RandomState.length() == iStateLen){
      return m_RandomState;
    }
    String candidateChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    SecureRandom random = new SecureRandom();
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < iStateLen; i++) {
      builder.append(candidateChars.charAt(random.nextInt(candidateChars.length())));
    }
    m_RandomState = builder.toString();
    return m_RandomState;
  }

  /**
   * A length over 128 or an empty verifier yields an empty string; a cached challenge of the same
   * length is returned even when codeVerifier differs.
   */
  public static String getCodeChallenge(String codeVerifier, int iCodelen, OAuthDigest oAuthDigest){
    if (iCodelen > 128 || codeVerifier.isEmpty()) {
      return "";
    }
    if (m_CodeChallenge!=null && !m_CodeChallenge.isEmpty() && m_CodeChallenge.length() == iCodelen){
      return m_CodeChallenge;
    }
    // Any digest other than SHA256 leaves the verifier itself as the challenge.
    m_CodeChallenge = codeVerifier;

    if (oAuthDigest == OAuthDigest.SHA256) {
      m_CodeChallenge = ShaUtil.getSha256Base64Hash(codeVerifier, iCodelen);
    }

    return m_CodeChallenge;
  }

  /*
   * Produce auth code URL
   * return: url string
   */
  public static String produceAuthCodeUrl(String url, boolean bCodeChallenge, String code_challenge, String state,
      Map<String, String> params) {

    // An empty base URL gives an empty result.
    if (url.isEmpty()) {
      return "";
    }

    // Ensures exactly one trailing '?' before the parameters when the caller omitted it.
    if (!url.endsWith("?")) {
      url += "?";
    }

    String strParam;
    StringBuilder builder = new StringBuilder();
    // A value of exactly "%codechallenge" marks the challenge parameter and is left out when
    // bCodeChallenge is false; every other entry is always kept.
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if ("%codechallenge".equals(entry.getValue())) {
        if (bCodeChallenge) {
          builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
      }else {
        builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
      }
    }
    strParam = builder.toString();

    // With no kept entries the string stays empty and the result is just the URL ending in '?'.
    if (strParam.endsWith("&")) {
      strParam = strParam.substring(0, strParam.length() - 1);
    }

    if (BuildConfig.SUPPORT_APPEX) {
      strParam = strParam.replace("%redireuri", "com.dalraria" + "://" + HOST);
    } else {
      strParam = strParam.replace("%redireuri", "com.lightwan" + "://" + HOST);
    }
    // Placeholders are replaced after filtering, so a dropped challenge entry never reappears.
    if (bCodeChallenge) {
      strParam = strParam.replace("%codechallenge", code_challenge);
    }
    strParam = strParam.replace("%state", state);

    return url + urlEncode(strParam);
  }

  public static Intent startDefaultBrowser(String url) {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // The new-task flag lets this intent be started from a non-Activity context.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return  intent;
  }

  public static boolean hasAuthCode(String strUrl, String label) {
    // A plain substring test, so the label may match anywhere in the URL.
    return strUrl.contains(label);
  }

  public static String getAuthCodeOrErrFromUrl(String strUrl, String label) {
    int dwCodeStartPos = strUrl.indexOf(label);
    String strCode = "";
    if (dwCodeStartPos != -1) {
      String strCodeTemp = strUrl.substring(dwCodeStartPos);
      int dwCodeStopPos = strCodeTemp.indexOf('&');
      if (-1 == dwCodeStopPos) {
        dwCodeStopPos = strCodeTemp.length();
      }
      if (dwCodeStopPos > label.length() + 1) {
        // skip the label and the following '='
        strCode = strCodeTemp.substring(label.length() + 1, dwCodeStopPos);
      }
    }
    // Only these two escapes are decoded; any other percent sequence stays as received.
    strCode = strCode.replace("%20"," ");
    strCode = strCode.replace("%27","'");
    return strCode;
  }

  public static String urlEncode(String rawStr) {

    StringBuilder stringBuilder = new StringBuilder();
    // Only the listed characters are escaped; letters, digits, '=', '&', '/' and non-ASCII
    // characters are copied unchanged.
    for (int i = 0; i < rawStr.length(); i++) {
      if (rawStr.charAt(i) == ' ') {
        stringBuilder.append("%20");
      }else if (rawStr.charAt(i) == '\"') {
        stringBuilder.append("%22");
      }else if (rawStr.charAt(i) == '%') {
        stringBuilder.append("%25");
      }else if (rawStr.charAt(i) == ':') {
        stringBuilder.append("%3A");
      }else if (rawStr.charAt(i) == '[') {
        stringBuilder.append("%5B");
      }else if (rawStr.charAt(i) == '\\') {
        stringBuilder.append("%5C");
      }else if (rawStr.charAt(i) == ']') {
        stringBuilder.append("%5D");
      }else if (rawStr.charAt(i) == '^') {
        stringBuilder.append("%5E");
      }else if (rawStr.charAt(i) == '{') {
        stringBuilder.append("%7B");
      }else if (rawStr.charAt(i) == '|') {
        stringBuilder.append("%7C");
      }else if (rawStr.charAt(i) == '}') {
        stringBuilder.append("%7D");
      }else {
        stringBuilder.append(rawStr.charAt(i));
      }
    }
    return stringBuilder.toString();
  }

}
