/*
 * Bean for one VIP privilege. Its accessors keep the lowercase p, as getpId and setpId, and enjoy
 * stays 0 until it is set.
 */
package cn.uc.gamesdk.info;

/**
 * VIP 的一项特权: 特权id和是否享有 (1 享有).
 */
public class PrivilegeInfo {

    private String pId;
    private int enjoy;

    public String getpId() {
        return pId;
    }

    public void setpId(String pId) {
        this.pId = pId;
    }

    public int getEnjoy() {
        return enjoy;
    }

    public void setEnjoy(int enjoy) {
        this.enjoy = enjoy;
    }
}
