/*
 * Holds one on/off blocking flag for each of seven device keys (home, back, volume up, volume
 * down, power, headset hook and recent apps) as public booleans with bean accessors. A new object
 * blocks nothing, because every flag starts false, set first by its field initializer and again in
 * the constructor. The IgnoreExtraProperties annotation makes the Firebase mapper skip unknown
 * properties when it fills these flags from data.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class HardwareKeys implements Serializable
{
    public boolean blockHome = false,blockBack=false,blockVolumeUp=false,blockVolumeDown=false,blockPower=false,blockHeadsetHook=false,blockRecent=false;
    /**
     * Sets each flag to false again after the field initializers already did so; a new flag needs
     * its default set in both places to keep them consistent.
     */
    public HardwareKeys()
    {
        blockHome = false;
        blockBack = false;
        blockVolumeUp  = false;
        blockVolumeDown  = false;
        blockPower = false;
        blockHeadsetHook=false;
        blockRecent = false;
    }

    public boolean isBlockBack() {
        return blockBack;
    }

    public boolean isBlockHeadsetHook() {
        return blockHeadsetHook;
    }

    public boolean isBlockHome() {
        return blockHome;
    }

    public boolean isBlockPower() {
        return blockPower;
    }

    public boolean isBlockRecent() {
        return blockRecent;
    }

    public boolean isBlockVolumeDown() {
        return blockVolumeDown;
    }

    public boolean isBlockVolumeUp() {
        return blockVolumeUp;
    }

    public void setBlockBack(boolean blockBack) {
        this.blockBack = blockBack;
    }

    public void setBlockHeadsetHook(boolean blockHeadsetHook) {
        this.blockHeadsetHook = blockHeadsetHook;
    }

    public void setBlockHome(boolean blockHome) {
        this.blockHome = blockHome;
    }

    public void setBlockPower(boolean blockPower) {
        this.blockPower = blockPower;
    }

    public void setBlockRecent(boolean blockRecent) {
        this.blockRecent = blockRecent;
    }

    public void setBlockVolumeDown(boolean blockVolumeDown) {
        this.blockVolumeDown = blockVolumeDown;
    }

    public void setBlockVolumeUp(boolean blockVolumeUp) {
        this.blockVolumeUp = blockVolumeUp;
    }
}
