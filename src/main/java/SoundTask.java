/**
 * Plays one clip using the fields assigned before run is called.
 */
public final class SoundTask  implements Runnable {
    int soundId;
    int volume;
    boolean looping;

    public final void run() {
        GameServices.playClip(this.soundId, this.volume, this.looping);
    }
}
