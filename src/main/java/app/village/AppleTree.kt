/*
 * Wraps the apple tree's spine actor. The init block names the spine sources. show adds the tree
 * to the arena container, registers sound events and picks the skin from the season. It then
 * starts an idle loop on track 0 and a storm loop on track 1 at zero alpha, which VillageArena
 * later drives from the wind. hide removes the tree from the container again.
 */
package app.village

import arena.Arena
import geom.Point
import spineactor.SpineActor

class AppleTree(arena: Arena) : SpineActor(arena) {

    companion object {
        val height = 59f
        val defaultPosition = Point(-700f, -400f)
    }

    /**
     * Tracks whether the swing attachments are shown; show turns it off for the winter skin.
     */
    private var swingEnabled = true

    init {
        name = "tree"
        setIdleAnimation("idle")
        setSpineDir("grandpa")
        setAtlasName("grandpa")
        setSkeletonNames(arrayOf("tree.skel"))
        setSpineName("tree")
    }

    fun show() {
        getArena().getContainer().addChild(this)
        val stateData = getSpineObject().stateData
        // Each call attaches a "snd" event to the named animation at the given position; the mega
        // and mega2 animations get six each.
        stateData.addEvent("kick_tree", 57, "snd")
        stateData.addEvent("shake_apple_tree", 63, "snd")
        stateData.addEvent("shake_apple_tree_mega", 70, "snd")
        stateData.addEvent("shake_apple_tree_mega", 80, "snd")
        stateData.addEvent("shake_apple_tree_mega", 90, "snd")
        stateData.addEvent("shake_apple_tree_mega", 100, "snd")
        stateData.addEvent("shake_apple_tree_mega", 112, "snd")
        stateData.addEvent("shake_apple_tree_mega", 117, "snd")
        stateData.addEvent("shake_apple_tree_mega2", 69, "snd")
        stateData.addEvent("shake_apple_tree_mega2", 79, "snd")
        stateData.addEvent("shake_apple_tree_mega2", 89, "snd")
        stateData.addEvent("shake_apple_tree_mega2", 99, "snd")
        stateData.addEvent("shake_apple_tree_mega2", 111, "snd")
        stateData.addEvent("shake_apple_tree_mega2", 116, "snd")
        setScale(0.78124994f)
        val context = landscape.context.model
        // The season id doubles as the skin name, so "winter" also disables the swing below.
        val skin = context.season.getId()
        getSpineObject().setDefaultMix(0.25f)
        getSpineObject().setPlaying(true)
        getSpineObject().skeleton.setSkin(skin)
        getSpineObject().skeleton.setToSetupPose()
        getSpineObject().setAttachmentColor("tree_shadow", (getArena() as VillageArena).getShadowColor())
        getSpineObject().state.setAnimation(0, "idle", true)
        // Track 1 starts invisible; VillageArena.onWindChange later sets its alpha from wind
        // strength and sign.
        getSpineObject().state.setAnimation(1, "idle_storm", true).setAlpha(0f)
        setWorldPositionXZ(getArena().getSpots().getSpot(8).getPosition())
        setVisible(true)
        setSwingEnabled(skin != "winter")
        getSpineObject().update(0f)
    }

    fun hide() {
        getArena().getContainer().removeChild(this)
    }

    fun setSwingEnabled(value: Boolean) {
        swingEnabled = value
        getSpineObject().setAttachment("swing", if (swingEnabled) "swing" else "")
        getSpineObject().setAttachment("swing2", if (swingEnabled) "swing1" else "")
    }

    override fun doDispose() {
        getSpineObject().dispose()
    }
}
