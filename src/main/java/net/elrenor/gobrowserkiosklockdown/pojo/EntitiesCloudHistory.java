/*
 * Records one status entry for a cloud id: the id, an update time held as text, and an int status
 * code.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

public class EntitiesCloudHistory {
    String cloudId ;
    String updatedAt;
    /**
     * Defaults to 0 when the no-arg constructor is used; no range is enforced.
     */
    int status;

    public EntitiesCloudHistory() {

    }

    public String getCloudId() {
        return cloudId;
    }

    public int getStatus() {
        return status;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public EntitiesCloudHistory(String cloudId,String updatedAt,int status){
        this.cloudId=cloudId;
        this.updatedAt =updatedAt;
        this.status =status;
    }
}
