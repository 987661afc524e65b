/* Stand-in for the host platform's Yunzhijia message: the public account, text and receivers. */
package kd.bos.message.api;

import java.util.List;

public class YzjMessageInfo {

    private String pubAcctCode;
    private String pubAccKey;
    private String content;
    private List<Long> receiverList;
    private Boolean toAllUser;

    public String getPubAcctCode() {
        return pubAcctCode;
    }

    public void setPubAcctCode(String pubAcctCode) {
        this.pubAcctCode = pubAcctCode;
    }

    public void setPubAccKey(String pubAccKey) {
        this.pubAccKey = pubAccKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getReceiverList() {
        return receiverList;
    }

    public void setReceiverList(List<Long> receiverList) {
        this.receiverList = receiverList;
    }

    public Boolean getToAllUser() {
        return toAllUser;
    }

    public void setToAllUser(Boolean toAllUser) {
        this.toAllUser = toAllUser;
    }
}
