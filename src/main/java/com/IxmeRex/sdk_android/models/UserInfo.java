/*
 * Mutable account record holding an id, name, email, phone and several status flags; the
 * constructors set the core fields and the setters fill in or change the rest afterwards.
 */
package com.IxmeRex.sdk_android.models;

import com.google.gson.GsonBuilder;

public class UserInfo {

    // ── Fields ────────────────────────────────────────────────────────────────
    private int     userId;
    private String  username;
    private String  email;
    private String  phone;
    private boolean isLinkNextId;
    private boolean needVerify;
    private String  accessToken;
    private boolean phoneVerified;

    // ── Constructors ──────────────────────────────────────────────────────────

    public UserInfo(int userId, String username, String email, boolean isLinkNextId) {
        // Phone stays null and phoneVerified stays false here, and needVerify is forced to false,
        // so a caller that needs verification uses the five-argument form.
        this.userId        = userId;
        this.username      = username;
        this.email         = email;
        this.isLinkNextId  = isLinkNextId;
        this.needVerify    = false;
    }

    public UserInfo(int userId, String username, String email, boolean isLinkNextId, boolean needVerify) {
        // Same as the four-argument form except that needVerify comes from the caller.
        this.userId        = userId;
        this.username      = username;
        this.email         = email;
        this.isLinkNextId  = isLinkNextId;
        this.needVerify    = needVerify;
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public String  getUsername()     { return username; }
    public int     getUserId()       { return userId; }
    public String  getEmail()        { return email; }
    public boolean isLinkNextId()    { return isLinkNextId; }
    public boolean isNeedVerify()    { return needVerify; }

    public String  getPhone()         { return phone; }
    public boolean isPhoneVerified()  { return phoneVerified; }

    // ── Setters ───────────────────────────────────────────────────────────────

    public void setUserId(int userId)                   { this.userId       = userId; }
    public void setUsername(String username)            { this.username     = username; }
    public void setEmail(String email)                  { this.email        = email; }
    public void setPhone(String phone)                  { this.phone        = phone; }
    /**
     * The setter name drops the "is" prefix, but it writes the same isLinkNextId flag that
     * isLinkNextId() reads.
     */
    public void setLinkNextId(boolean linkNextId)       { isLinkNextId      = linkNextId; }
    public void setNeedVerify(boolean needVerify)       { this.needVerify   = needVerify; }
    public void setPhoneVerified(boolean phoneVerified) { this.phoneVerified = phoneVerified; }

    @Override
    public String toString() {
        // Builds a fresh default Gson on each call and serializes every non-transient field under
        // its Java name; a default Gson leaves out null fields, such as an unset phone.
        return new GsonBuilder().create().toJson(this, UserInfo.class);
    }
}
