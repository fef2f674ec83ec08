/**
 * Runnable that plays one clip with its stored loop count and looping flag.
 */
public final class SoundTask  implements Runnable {
    int soundId;
    int loopCount;
    boolean looping;

    public final void run() {
        GameServices.playClip(this.soundId, this.loopCount, this.looping);
    }
}
