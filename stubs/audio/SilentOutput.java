/*
 * Stand-in sound output for machines without a sound device. A javax.sound.sampled mixer provider, registered as
 * a service in META-INF/services, whose one mixer gives SourceDataLines that take audio at its real rate and drop
 * it: javax.sound.midi's synthesizer, which MicroEmulator plays the game's MIDI with, can then open its line and
 * play. The mixer answers only where no mixing device (a real sound card) does. It is not part of the MIDlet: it
 * is on the class path of the tests and of the README's run command.
 */
package audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Gives one mixer whose source lines throw the audio away but pace each write by a clock that
 * starts at open, so a writer is held back about as long as it would be on a real device. Each
 * opened line is recorded in LINES, and the line counts the nonzero bytes written to it.
 */
public class SilentOutput extends MixerProvider {

    /** Every line opened, in order. */
    public static final List<SilentLine> LINES = new CopyOnWriteArrayList<>();

    static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{MIXER.getMixerInfo()};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (MIXER.getMixerInfo().equals(info)) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /** What the mixer and its lines have alike: no controls, no events. */
    abstract static class Part implements Line {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are ignored, so no OPEN, CLOSE, START or STOP LineEvent is ever sent, unlike a
         * real line, which notifies its listeners of these.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class SilentMixer extends Part implements Mixer {
        private final Mixer.Info info = new Mixer.Info("Silent output", "stubs", "drops the audio it is given", "1") {
        };
        private final Line.Info lineInfo = new Line.Info(SourceDataLine.class);

        public Mixer.Info getMixerInfo() {
            return info;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[]{lineInfo};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info wanted) {
            return isLineSupported(wanted) ? getSourceLineInfo() : getTargetLineInfo();
        }

        public Line.Info[] getTargetLineInfo(Line.Info wanted) {
            return getTargetLineInfo();
        }

        public boolean isLineSupported(Line.Info wanted) {
            return wanted.getLineClass() == SourceDataLine.class;
        }

        public Line getLine(Line.Info wanted) {
            if (!isLineSupported(wanted)) {
                throw new IllegalArgumentException("only source data lines: " + wanted);
            }
            return new SilentLine(lineInfo);
        }

        // not a mixing device: AudioSystem takes a real one first
        public int getMaxLines(Line.Info wanted) {
            return isLineSupported(wanted) ? 1 : 0;
        }

        public Line[] getSourceLines() {
            return LINES.stream().filter(SilentLine::isOpen).toArray(Line[]::new);
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }
    }

    /** A line that plays at its format's rate into nothing. */
    public static final class SilentLine extends Part implements SourceDataLine {
        private final Line.Info info;
        private AudioFormat format;
        private int bufferSize;
        private int frameSize;
        private long bytesPerSecond;
        private long opened;
        private long written;
        private volatile boolean open;
        private boolean running;
        private volatile long sound;

        SilentLine(Line.Info info) {
            this.info = info;
        }

        /** Bytes of sound, not silence, written to this line. */
        public long sound() {
            return sound;
        }

        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            frameSize = format.getFrameSize() > 0 ? format.getFrameSize() : format.getChannels() * 2;
            bytesPerSecond = (long) format.getSampleRate() * frameSize;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) bytesPerSecond / 2;
            opened = System.nanoTime();
            written = 0;
            open = true;
            LINES.add(this);
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void open() {
            open(new AudioFormat(44100, 16, 2, true, false));
        }

        private long played() {
            return Math.min(written, (System.nanoTime() - opened) / 1000 * bytesPerSecond / 1000000);
        }

        // takes the bytes, waiting while more than a buffer is ahead of the clock
        public int write(byte[] bytes, int offset, int length) {
            // Unlike a real SourceDataLine, a length that is not a whole number of frames is not
            // rejected with IllegalArgumentException. Writes also keep draining while the line is
            // stopped, because played() counts from open and not from start.
            int nonZero = 0;
            for (int k = offset; k < offset + length; k++) {
                nonZero += bytes[k] != 0 ? 1 : 0;
            }
            long wait;
            synchronized (this) {
                sound += nonZero;
                written += length;
                wait = (written - played() - bufferSize) * 1000 / bytesPerSecond;
            }
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return length;
        }

        public void drain() {
            while (open && available() < bufferSize) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        public synchronized void flush() {
            written = played();
        }

        public synchronized void start() {
            running = true;
        }

        public synchronized void stop() {
            running = false;
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public synchronized boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public synchronized int available() {
            return (int) Math.max(0, bufferSize - (written - played()));
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public synchronized long getLongFramePosition() {
            return format == null ? 0 : played() / frameSize;
        }

        public synchronized long getMicrosecondPosition() {
            return format == null ? 0 : played() * 1000000L / bytesPerSecond;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }
    }
}
