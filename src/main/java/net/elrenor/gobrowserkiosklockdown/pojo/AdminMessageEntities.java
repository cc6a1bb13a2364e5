/*
 * Carries one admin message: the sender name, the text, a time string, a read flag and an int
 * colour value. It is filled either by the five-argument constructor or by the no-arg constructor
 * followed by setters.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

public class AdminMessageEntities {

    /**
     * Starts at -1, so getIsRead returns -1 until setIsRead assigns a value; the five-argument
     * constructor overwrites it.
     */
    int isRead = -1;
    /**
     * Defaults to 0 when the no-arg constructor is used.
     */
    int randomColor;
    private String adminName,adminMessage,messageTime;

    public AdminMessageEntities() {

    }

    public String getAdminMessage() {
        return adminMessage;
    }

    public String getAdminName() {
        return adminName;
    }

    public int getIsRead() {
        return isRead;
    }

    public String getMessageTime() {
        return messageTime;
    }

    public int getRandomColor() {
        return randomColor;
    }

    public void setAdminMessage(String adminMessage) {
        this.adminMessage = adminMessage;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }

    public void setRandomColor(int randomColor) {
        this.randomColor = randomColor;
    }

    public AdminMessageEntities(String adminName,String adminMessage,String messageTime,int isRead,int randomColor){
        this.adminName = adminName;
        this.adminMessage =adminMessage;
        this.messageTime = messageTime;
        this.isRead = isRead;
        this.randomColor = randomColor;
    }
}
