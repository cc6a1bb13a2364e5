/*
 * Holds the title and message text shown when access is denied, as two separate strings set
 * through either constructor or the setters.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

public class AccesDeniedDetails {

    private String accessDeniedTitle;
    private String accessDeniedMessage;

    /**
     * Leaves both strings null until the setters run.
     */
    public AccesDeniedDetails(){

    }

    public String getAccessDeniedMessage() {
        return accessDeniedMessage;
    }

    public String getAccessDeniedTitle() {
        return accessDeniedTitle;
    }

    public void setAccessDeniedMessage(String accessDeniedMessage) {
        this.accessDeniedMessage = accessDeniedMessage;
    }

    public void setAccessDeniedTitle(String accessDeniedTitle) {
        this.accessDeniedTitle = accessDeniedTitle;
    }

    /**
     * Argument order is title then message; both are Strings, so swapping them still compiles and
     * quietly exchanges the texts.
     */
    public AccesDeniedDetails(String accessDeniedTitle,String accessDeniedMessage){
        this.accessDeniedTitle = accessDeniedTitle;
        this.accessDeniedMessage = accessDeniedMessage;
    }
}
