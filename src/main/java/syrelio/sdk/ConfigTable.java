/*
 * Holds the 256 configuration registers. The constructor puts a 512-byte header size in register 0
 * and the stopped state in register 32. The two index getters let callers write these registers
 * without knowing where they are.
 */
package syrelio.sdk;

/**
 * The camera's configuration registers, sent to it as little-endian shorts.
 *
 * Frame layout, shared by DeviceIF, the camera and the main kernel: a frame is 221696 bytes
 * (rawInputAlloc). Its header is as long in bytes as the sample-size register says (512, that is
 * 256 shorts): the camera echoes the registers there, with the serial number (4 bytes), hardware
 * (2) and firmware (2) little-endian at bytes 10..17, PROBE and TECon at shorts 14 and 15, and the
 * level of register 18 at short 18. The 384x288 pixel counts follow as little-endian shorts from
 * short sample-size/2, the main kernel's pixelOffset.
 */
public class ConfigTable {
    private static final int SAMPLE_SIZE_INDEX = 0;
    private static final int STREAM_STATE_INDEX = 32;//outside the 32 registers of a calibration block
    /**
     * 256 shorts, which make 512 bytes once written as little-endian shorts.
     */
    public short[] registers = new short[256];

    public ConfigTable() {
        registers[SAMPLE_SIZE_INDEX] = 512;//header bytes per frame
        registers[STREAM_STATE_INDEX] = 1;//1 stopped, 2 streaming
    }

    /**
     * Always 0; register 0 holds the header length in bytes.
     */
    public int sampleSizeIndex() {
        return SAMPLE_SIZE_INDEX;
    }

    /**
     * Always 32, the index whose value is 1 while stopped and 2 while streaming.
     */
    public int streamStateIndex() {
        return STREAM_STATE_INDEX;
    }
}
