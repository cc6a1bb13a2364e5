/*
 * Holds a status reply: a numeric status, subscription and trial flags, a message, an expiry date
 * string and a realtime database node name. The fields are package-private and reached through
 * accessors. Some accessors use camel-case names for snake-case fields, such as getExpDate for
 * exp_date and getIsTrial for is_trial.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

import java.io.Serializable;

public class ResponseBean implements Serializable {

    /**
     * Defaults differ: status is 0, isSubscribeForWeb is 0 and is_subscribe is -1, while exp_date
     * and realtime_db_node start empty and msg starts null.
     */
    int status,isSubscribeForWeb=0,is_subscribe=-1;

    String msg,exp_date="",realtime_db_node="";

    int is_trial;

    public String getExpDate() {
        return exp_date;
    }

    public int getIsSubscribeForWeb() {
        return isSubscribeForWeb;
    }

    public int getIsTrial() {
        return is_trial;
    }

    public int getIs_subscribe() {
        return is_subscribe;
    }

    public String getMsg() {
        return msg;
    }

    public String getRealtime_db_node() {
        return realtime_db_node;
    }

    public int getStatus() {
        return status;
    }

    public void setExpDate(String exp_date) {
        this.exp_date = exp_date;
    }

    public void setIsSubscribeForWeb(int isSubscribeForWeb) {
        this.isSubscribeForWeb = isSubscribeForWeb;
    }

    public void setIsTrial(int is_trial) {
        this.is_trial = is_trial;
    }

    public void setIs_subscribe(int is_subscribe) {
        this.is_subscribe = is_subscribe;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRealtime_db_node(String realtime_db_node) {
        this.realtime_db_node = realtime_db_node;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ResponseBean() {

    }
}
