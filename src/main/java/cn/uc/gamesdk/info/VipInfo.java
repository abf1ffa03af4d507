/*
 * Bean holding a user's VIP state: status and grade as ints, the validity bounds as unparsed
 * strings, and a privilege list. Every field keeps its default, 0 or null, until its setter runs.
 */
package cn.uc.gamesdk.info;

import java.util.ArrayList;

/**
 * VIP 信息: 状态, 等级, 有效期和特权列表.
 */
public class VipInfo {

    private int status;
    private int grade;
    private String validFrom;
    private String validTo;
    private ArrayList<PrivilegeInfo> privilegeList;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up here. It is null when
     * never set.
     */
    public ArrayList<PrivilegeInfo> getPrivilegeList() {
        return privilegeList;
    }

    public void setPrivilegeList(ArrayList<PrivilegeInfo> privilegeList) {
        this.privilegeList = privilegeList;
    }
}
