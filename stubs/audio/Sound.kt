// Engine stand-in: sound output. Playing prints a "sound" line; no sound file is read.
package audio

class Sound(val path: String) {
    fun preload() {}

    fun play(volume: Float = 1f) = println("sound $path" + if (volume != 1f) " volume $volume" else "")

    fun dispose() {}
}

class SoundManager {
    fun createSound(path: String) = Sound(path)
}

class SoundPlayer {
    fun play(sound: Sound, volume: Float = 1f) = sound.play(volume)

    fun playFile(path: String) = Sound(path).play()
}
