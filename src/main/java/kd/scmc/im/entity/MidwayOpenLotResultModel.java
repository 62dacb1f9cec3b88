/*
 * Collects the outcome of enabling lot numbers partway through: whether the update of material
 * inventory information succeeded and its message, and whether adjustment bills were created, with
 * their error messages and ids. Plain getters and setters let the whole object be written to JSON
 * and read back.
 */
package kd.scmc.im.entity;

import java.util.List;
import java.util.Set;

/**
 * 中途启用结果：物料信息更新与调整单生成的结果，以JSON存入页面缓存
 */
public class MidwayOpenLotResultModel {

    private boolean updateMatInvSuccess;

    private String updateMatInvMessage;

    private boolean createBillSuccess;

    /**
     * The list and set have no default, so they stay null until set and readers must check before
     * looping over them.
     */
    private List<String> createBillErrMessages;

    private Set<Long> createBillIds;

    public boolean isUpdateMatInvSuccess() {
        return updateMatInvSuccess;
    }

    public void setUpdateMatInvSuccess(boolean updateMatInvSuccess) {
        this.updateMatInvSuccess = updateMatInvSuccess;
    }

    public String getUpdateMatInvMessage() {
        return updateMatInvMessage;
    }

    public void setUpdateMatInvMessage(String updateMatInvMessage) {
        this.updateMatInvMessage = updateMatInvMessage;
    }

    public boolean isCreateBillSuccess() {
        return createBillSuccess;
    }

    public void setCreateBillSuccess(boolean createBillSuccess) {
        this.createBillSuccess = createBillSuccess;
    }

    public List<String> getCreateBillErrMessages() {
        return createBillErrMessages;
    }

    public void setCreateBillErrMessages(List<String> createBillErrMessages) {
        this.createBillErrMessages = createBillErrMessages;
    }

    public Set<Long> getCreateBillIds() {
        return createBillIds;
    }

    public void setCreateBillIds(Set<Long> createBillIds) {
        this.createBillIds = createBillIds;
    }
}
