package syrelio.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("UnusedDeclaration")
public class SyreLioAPI implements DeviceIF_Callback {
    //Const
    public static final String API_VERSION="1.1.4";//API version
    private static String deviceNameLabel;
    private static String deviceRevisionCode;
    private static String deviceBuildLabel;
    private static String deviceShortLabel;
    private static DeviceData deviceData;
    private static final int LUT_SIZE=256*256;//= 65536
    private static final int HALF_RANGE =LUT_SIZE>>1;//=32768
    private static final int MIN_TEMP_LIMIT=-5000;//min celsius tempature limit
    private static final int DEFAULT_PERCENT=100;//default value in percent
    private static final int PALETTE_SIZE=256;//max palette size of any palette
    public static final String mSyrelioPath=Environment.getExternalStorageDirectory().getPath()+"/SyreLio";//SyreLio catalog
    private static String calibrationDir =mSyrelioPath+"/No/NUC";//this folder should be without SN
    private static final int FRAME_WIDTH=384;//frame default width
    private static final int FRAME_HEIGHT=288;//frame default height
    private static final int RAW_OFFSET=27767;//offset between temperature values and render values
    private static final int SERIAL_UNSET=0xdeadbeef;//serial number before it is read from the device
    //Context & Callbacks
    private Context context;
    private SyreLioAPI_Callback frameCallback;
    private DeviceIF deviceIf;
    //Params
    private float modeFactor =0.05f;//RGB mode = 0.05; YUV mode = 0;
    private byte[] lutBytes =new byte[LUT_SIZE];/*render lut*/
    private int[] grayPalette =new int[PALETTE_SIZE];/*palette for black and white*/
    private int[] colorPalette =new int[PALETTE_SIZE];/*palette for color*/

    //Device Data
    private int serialNumber =SERIAL_UNSET;
    private int hardwareNumber;
    private int firmwareNumber;
    private int tmaxOverride =Integer.MIN_VALUE;//tmax override value
    private int tminOverride =Integer.MIN_VALUE;//tmin override value
    public final int ciAUTO_TEMP_INDICATOR =Integer.MIN_VALUE;//auto temp indicator
    boolean mTmaxUnset;//tmax is chosen automatically
    boolean mTminUnset;//tmin is chosen automatically

    //Buffers
    private RenderScript renderScript;/*renderScript*/
    private IpnScript kernelMain;/* script class with reflected .java file */
    private IpdScript kernelAux;/* script class with reflected .java file */
    private Allocation rawInputAlloc;/* buffer for device data*/
    private Allocation tempOutAlloc;/* buffer for temperature data*/
    private Allocation bitmapAlloc;/* bitmap data*/
    private Allocation seqAlloc;/* buffer for sequence data*/
    private int[] lutR=new int[PALETTE_SIZE];/* lut data*/
    private Allocation centiCelsiusAlloc;/* buffer for the main kernel's temperatures in centi-degrees*/

    private Allocation coefCAlloc;
    private Allocation coefBAlloc;
    private Allocation coefAAlloc;
    private Allocation coefDAlloc;
    private Allocation coefEAlloc;
    private Allocation coefFAlloc;
    private Allocation coefGAlloc;
    private Allocation coefHAlloc;
    private Allocation coefIAlloc;
    private Allocation coefJAlloc;
    private Allocation coefKAlloc;
    private Allocation lutAlloc;
    private Allocation paletteAlloc;/*palette allocation*/
    private Bitmap frontBitmap,backBitmap;/* double-buffering */
    //Calibration Data
    private AssetManager assetManager;/*AssetManager for copy from assets catalog to local storage*/
    private ClientRequest clientRequest;//request data
    private PixelCorrector bprSession;//pixel correction object
    private int[] activePalette =new int[PALETTE_SIZE];//active palette
    private int[] dynamicPalette=new int[PALETTE_SIZE];//dynamic palette
    // Connection state & mode
    private Object connectLock = new Object();//USB connection process
    private boolean dataLoaded =false;//is device data loaded
    private boolean videoRunning =false;//is video in progress
    private boolean frameValid;/*use to know if frame is valid. after device starting it is invalid*/
    private String[] calibFilesSmall={"7.bin","5.bin","6.bin","2.bin","3.bin","4.bin","8.bin","9.bin","10.bin","1.bin"};
    private String[] calibFilesAll ={"7.bin","5.bin","6.bin","2.bin","3.bin","4.bin","8.bin","9.bin","10.bin","1.bin","0.bin","2a.bin","2b.bin","2c.bin","3a.bin","3b.bin","3c.bin","4a.bin","4b.bin","4c.bin","5a.bin","5b.bin","5c.bin","6a.bin","6b.bin","6c.bin","7a.bin","7b.bin","7c.bin","18a.bin","18b.bin","18c.bin","19a.bin","19b.bin","19c.bin","20a.bin","20b.bin","20c.bin","21a.bin","21b.bin","21c.bin","22a.bin","22b.bin","22c.bin"};
    private int modeState =0;//threshold mode state
    /**Static parameters
     */
    //part1
    private double baseCoefA;
    private double baseCoefB;
    //part2
    private double paramI=0;
    private double paramJ =0;
    private double paramK =0;
    private double smoothAlpha;/*smoothing using moving average*/
    private double smoothAlphaAlt;/*smoothing using moving average*/
    private float thresholdLow;/*low value for threshold modes*/
    private float thresholdHigh;/*high value for threshold modes*/
    private float thresholdLowAlt;//low value for threshold mode 3
    private float thresholdHighAlt;//high value for threshold mode 3
    /**Static parameters
     */
    private double[] tempModelV =new double[2];/* parameters for Temperature Model*/
    private double[] tempModelW =new double[6];/* parameters for Mean Temperature Model*/
    private float[] floatParams =new float[5];
    private double[] doubleParams =new double[3];
    private short[] shortParams =new short[3];
    private short calibType =0;//calibration type from file
    private int deviceKind =0;//device kind (from file)
    private boolean modeChangePending=false;// is mode change is pending
    private int profileId;//profile from file
    private int pendingModeCount=0;
    private final double SMOOTH_WEIGHT=0.75;//smooth weight
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one. A real tempDiff
     * of exactly that value would be read as "unset".
     */
    private final double unsetValue =Double.MIN_VALUE;//flag for unset values
    private double prevTemp =Double.MIN_VALUE;//previous temperature value
    private double prevDrift =Double.MIN_VALUE;//previous temperature drift
    private short warmupFrames=0;//current consecutive frame count
    private double tempCurrent=0;//current temperature
    private double tempPrevious=0;//previous temperture
    private double meanCurrent =0;//current average temperature
    private double prevMeanTemp;
    private short stabilizeState=1;//1 while the camera is still stabilizing
    private float tempDiff=0;//temperature difference between mean and current temperature
    private float ignoringRatio=0;
    private long elapsedMinutes=0;//amount of minutes elapsed until the camera got steady
    private float tempDeltaLimit;//max difference between temperatures
    private float driftLimit;//drift value to reach steady state
    private int stableCount;//amount of consecutive samples with fairly low drift
    private int stableCountLimit;//amount of consecutive samples with fairly low drift to reach steady
    private long tempPower;/*used for temperature processing*/
    private double intervalNanos;//sampling interval for stabilisation
    private long startNanos;//time of allocation init
    private long lastSampleNanos;//time of last stabilisation sample
    private long nowNanos;//time of current frame
    private float[] floatScratch =new float[4];
    private int[] centiCelsius =new int[FRAME_WIDTH*FRAME_HEIGHT];
    private short[] tempBufA =new short[FRAME_WIDTH*FRAME_HEIGHT];
    private short[] tempBufB =new short[FRAME_WIDTH*FRAME_HEIGHT];
    private int[] minMaxRaw =new int[2];
    private int[] zeroIndices;//indices of zero values in the optional map
    private int centerIndex=0;/*temperature index of centre of frame*/
    private double stabilizeMinutes;/*stab time*/
    private double driftValue;/*drift value*/
    private ConfigTable configTable =new ConfigTable();
    /**
     * Sized once from the sample size register at construction; later register loads do not resize
     * it.
     */
    private short[] frameShorts =new short[configTable.registers[configTable.sampleSizeIndex()]/2];
    private byte[] configBytes =new byte[configTable.registers[configTable.sampleSizeIndex()]];

    static {
        System.loadLibrary("ipthermapp");
    }

    public SyreLioAPI(Context context){
        this.context =context;
        renderScript =RenderScript.create(context);
        kernelMain =new IpnScript(renderScript);
        kernelAux =new IpdScript(renderScript);
        assetManager =context.getAssets();
        // The context must also implement SyreLioAPI_Callback, or the cast throws
        // ClassCastException.
        frameCallback = (SyreLioAPI_Callback) context;
        deviceIf =new DeviceIF(this);
        /* default grayscale and color palettes */
        for(int i=0;i<PALETTE_SIZE;i++) {
            // An opaque gray with R=G=B=i; for example, i=128 gives 0xFF808080.
            grayPalette[i]= 0xFF000000|i<<0|i<<8|i<<16;
            // Red is i, green is 255 - ((255-i)*i >> 6), and blue is 255-i. For example, i=128
            // gives green 255-254 = 1. Green never drops below 1 and is 255 at both ends.
            colorPalette[i] = 0xFF000000 | i << 16 | (255 - ((255 - i) * i >> 6)) << 8 | (255 - i) << 0;
        }
        //make dir SyreLio
        new File(mSyrelioPath).mkdir();
    }

    public int GetWidth(){
        return FRAME_WIDTH;
    }

    public int GetHeight(){
        return FRAME_HEIGHT;
    }

    private void ConfigTableSend() {
        // Half the sample size in shorts exactly fills configBytes, which has the sample size in
        // bytes.
        int index = configTable.registers[configTable.sampleSizeIndex()] / 2;
        packShortsToBytes(configTable.registers, configBytes, index);
        deviceIf.SetConfiguration(configBytes);
    }

    //write shorts as little endian bytes
    private void packShortsToBytes(short[] src, byte[] dst, int count) {
        int byteIndex = 0;
        // If the sizes do not fit, nothing is written and dst keeps its old bytes.
        if (dst != null && src != null && count * 2 <= dst.length && count <= src.length) {
            for (int i = 0; i < count; i++, byteIndex += 2) {
                short value = src[i];
                // Low byte first; for example, 0x1234 is stored as 0x34, 0x12.
                dst[byteIndex + 1] = (byte) (value >> 8 & 0xFF);
                dst[byteIndex + 0] = (byte) (value >> 0 & 0xFF);
            }
        }
    }

    //read little endian bytes as shorts
    private void unpackBytesToShorts(byte[] src, short[] dst, int count) {
        int byteIndex = 0;
        if (src != null && dst != null && count * 2 <= src.length && count <= dst.length) {
            for (int i = 0; i < count; i++, byteIndex += 2) {
                // The & 0xFF stops sign extension of the bytes; for example, 0xFF, 0x7F gives
                // 0x7FFF.
                dst[i] = (short) ((src[byteIndex + 1] & 0xFF) << 8 | (src[byteIndex + 0] & 0xFF) << 0);
            }
        }
    }

    // Device I/O
    public void ConnectToDevice() throws Exception {
        if (isConnected())
            throw new Exception("Already connected to device");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        int errorCode = deviceIf.InitUSB(usbManager, usbPermissionIntent);
        if (errorCode < 0) {
            throw new Exception("Unable to connect to device (code:" + errorCode + ")");
        }
        else {
            // Value 2 is the same stream state StartVideo uses. Here it makes the device send
            // frames, from which onRawReceived reads the serial number.
            configTable.registers[configTable.streamStateIndex()] = 2;
            ConfigTableSend();
        }
        synchronized (connectLock) {
            try {
                // The wait is bounded at 3000 ms and is woken by onRawReceived once the serial
                // number is parsed. If that notify comes before the wait starts, the wait simply
                // runs out and the serial check still passes.
                connectLock.wait(3000);
            } catch (InterruptedException ignored) {
            }
            if (!IsValidSerial())
                throw new Exception("Failed to read serial number");
        }
    }

    public void AfterConnect() throws Exception {
        // initAllocations reads the header from the serial folder, which sets calibType. It must
        // run before buildClientRequest, which uses the serial number and calibType.
        initAllocations();
        configTable.registers[configTable.streamStateIndex()] =1;
        ConfigTableSend();
        buildClientRequest();
    }

    private void buildClientRequest() {//copy device data to clientRequest
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String imeiNumber=tm.getDeviceId();
        if(imeiNumber==null) imeiNumber="N/A";
        String appVersion = "N/A";
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        clientRequest = new ClientRequest();
        //data for server request
        clientRequest.clientIP                 =getLocalIpv4();
        clientRequest.serialNumber      =String.valueOf(serialNumber);
        clientRequest.androidVersion =Build.VERSION.RELEASE;
        clientRequest.appVersion           =appVersion;
        clientRequest.calibType             =String.valueOf(getCalibType());
        clientRequest.fWVersion             =String.valueOf(GetFirmwareNumber());
        clientRequest.hWVersion            =String.valueOf(GetHardwareNumber());
        clientRequest.phoneHWVersion   =Build.MANUFACTURER+" "+Build.MODEL;
        clientRequest.phoneIMEI               =imeiNumber;
        clientRequest.data                          =null;
        // deviceData is static, so every instance shares the last request built.
        deviceData = new DeviceData(clientRequest);
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order, or null if there is none
     * or on SocketException.
     */
    private String getLocalIpv4() {
        try {
            for (final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                final NetworkInterface networkInterface = interfaces.nextElement();

                for (final Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements();) {
                    final InetAddress address = addresses.nextElement();

                    if (address.isLoopbackAddress()) continue;

                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (final SocketException ignored) { }
        return null;
    }

    //check for DeviceData. return true if data is available
    public static boolean CheckDeviceData() {
        return deviceData!=null && deviceData.IsDataAvailable();
    }

    //download Device Data
    public static void DownloadDeviceData(DeviceData_Callback devData_callback) throws Exception {
        if (deviceData == null)
            throw new Exception("Unable to start download! Make sure device is connected.");
        else deviceData.StartDownload(devData_callback);
    }

    //change mode type and palette
    public boolean SetMode(int modeType, int[] userPalette /* if null, set default */) throws Exception {
        switch (modeType) {
            case 0:
                // The caller's array is kept by reference, not copied. It must hold at least
                // PALETTE_SIZE entries.
                activePalette =(userPalette!=null)?userPalette:grayPalette;
                if(modeFactor !=.05f) modeChangePending=true;
                modeFactor =0.05f;
                break;
            case 1:
                activePalette =(userPalette!=null)?userPalette:colorPalette;
                // Only a switch into mode 1 resets warmupFrames, so smoothing waits another 11
                // frames.
                if(modeFactor !=0f) {modeChangePending=true;warmupFrames =0;}
                modeFactor =0;
                break;
            default:
                throw new Exception("Unsupported video mode");
        }
        // paletteAlloc exists only after initAllocations, which calls SetMode(0, null) right after
        // creating it.
        paletteAlloc.copyFrom( Bitmap.createBitmap(activePalette, PALETTE_SIZE, 1, Bitmap.Config.ARGB_8888));
        return true;
    }

    public void StartVideo() throws Exception {
        if(!isConnected())throw new Exception("Unable to start video with stable connection to device. Call ConnectToDevice");
        else if(videoRunning)throw new Exception("Video was already started");
        else if(!CheckDeviceData())throw new Exception("Unable to start video with device data");
        else{
            // The header is read first because the table decoding and PixelCorrector depend on
            // calibType. The directory is then switched to the serial folder so
            // loadCalibrationMaps reads from it.
            loadDeviceHeader();
            bprSession = PixelCorrector.getInstance(context, this, mSyrelioPath + "/" + GetSerialNumber(), getCalibType());
            calibrationDir =mSyrelioPath+"/"+serialNumber;//use serial number for unique storage
            dataLoaded=true;
            loadCalibrationMaps();
            buildClientRequest();//update client parameters
            //enable Configuration
            configTable.registers[configTable.streamStateIndex()]=2;
            ConfigTableSend();
            videoRunning=true;
        }

    }

    public void StopVideo() throws Exception {
        if(!isConnected())throw new Exception("Unable to start video with stable connection to device. Call ConnectToDevice");
        else{//disable Configuration
            configTable.registers[configTable.streamStateIndex()]=1;
            ConfigTableSend();
            videoRunning=false;
        }
    }
    //get core Serial Number
    public int GetSerialNumber() {
        return serialNumber;
    }
    //get core Firmware Version
    public int GetFirmwareNumber() {
        return firmwareNumber;
    }
    //get core Hardware Version
    public int GetHardwareNumber() {
        return hardwareNumber;
    }

    //reload Device data (.bin files)
    public void ReloadDeviceData() {
        dataLoaded =false;
        videoRunning=false;
    }

    /**
     * Each frame must hold FRAME_WIDTH*FRAME_HEIGHT values; {-1,-1} means the frames were not
     * stable.
     */
    public int[] StartBPR(final int[][] src2d) throws Exception { //returns {-1,-1} if the input is not stable
        if(!isConnected())throw new Exception("Unable to initiate a stable connection to the device. Call ConnectToDevice");
        else if(src2d==null || src2d[0].length!=FRAME_WIDTH*FRAME_HEIGHT)throw new Exception("Invalid input! Check that each frame size is "+ FRAME_WIDTH+"x"+ FRAME_HEIGHT);
        else if(!bprSession.isStable(src2d, FRAME_WIDTH, FRAME_HEIGHT))return new int[]{-1,-1};
        else {
            return bprSession.correctFrame(src2d, FRAME_WIDTH, FRAME_HEIGHT);
        }
    }

    public void RollbackBPR(boolean rollback) throws Exception  {
        if(!isConnected())throw new Exception("Unable to initiate a stable connection to the device. Call ConnectToDevice");
        else{
            bprSession.restoreBackup(rollback);
            // Video restarts from freshly loaded files, and StartVideo throws if device data is
            // not available.
            ReloadDeviceData();//reload files and run video
            StartVideo();
        }
    }

    public void AcceptBPR() throws Exception {
        if(!isConnected())throw new Exception("Unable to initiate a stable connection to the device. Call ConnectToDevice");
        else{
            bprSession.deleteBackup();
        }
    }

    @Override
    public void onRawReceived(final byte[] frameBytes){
        if(dataLoaded&&videoRunning)this.processFrame(frameBytes);
        // The serial number is little-endian in bytes 10..13, hardware in 14..15 and firmware in
        // 16..17. For example, bytes 0x01, 0x02, 0x00, 0x00 give serial 513. They are parsed only
        // while the serial is unset, which is after construction or after Close.
        if (serialNumber == SERIAL_UNSET) {
            //determine new serial number
            serialNumber=0;serialNumber|=(frameBytes[10]&0x00FF)<<0;serialNumber|=(frameBytes[11]&0x00FF)<<8;serialNumber|=(frameBytes[12]&0x00FF)<<16;serialNumber|=(frameBytes[13]&0x00FF)<<24;
            //determine hardware version
            hardwareNumber=0;hardwareNumber|=(frameBytes[14]&0x00FF)<<0;hardwareNumber|=(frameBytes[15]&0x00FF)<<8;
            //determine firmware version
            firmwareNumber=0;firmwareNumber|=(frameBytes[16]&0x00FF)<<0;firmwareNumber|=(frameBytes[17]&0x00FF)<<8;
            if(0x0100==firmwareNumber)firmwareNumber =0x0007;/*firmware 0x0100 is reported as 7*/
            synchronized (connectLock) {
                connectLock.notify();
            }
        }
    }

    //returns true if current serial number is valid
    public boolean IsValidSerial() {
        // As an int, 0xdeadbeef is negative, so the > 0 test alone already rejects it.
        return serialNumber !=SERIAL_UNSET&&serialNumber >0;
    }

    // native wrappers
    private short processRaw(byte[] src, int count, int width, int height, short max){
        return Func1(src, count, width, height, max);
    }
    private int replaceBadPixels(int[] values, int[] selected, int selectedCount, int width, int height, int maxEntries, int peak) {
        return Func2(values, selected, selectedCount, width, height, maxEntries, peak);
    }
    private int renderFrame(short[] content, short[] temperatures, byte[] lut, int width, int height, int upperBound, float stretch, int[] minMax, int[] lutR, int[] paletteLevels, float ignoringRatio, boolean tminAuto, boolean tmaxAuto) {
        return Func3(content, temperatures, lut, width, height, upperBound, stretch, minMax, lutR, paletteLevels, ignoringRatio, tminAuto, tmaxAuto);
    }
    private void applyPalette(int[] paletteLevels) {
        Func4(paletteLevels);
    }
    private float measureDrift() {
        return Func5();
    }
    private void setTempModel(double paramJ, double paramK, double paramI) {
        Func6(paramJ, paramK, paramI);
    }

    // Data processing
    private void notifyBitmapFrame(){
        frameCallback.OnFrameGetSyreLioBMP(frontBitmap, minMaxRaw);
    }
    private void notifyTemperatures(int[] centiCelsius, final int width, final int height){
        frameCallback.OnFrameGetSyreLioTemperatures(centiCelsius,width,height);
    }

    /**
     * The input is in hundredths of a degree, and only the upper end is clamped. For example, 3000
     * becomes -24767; anything above 60534 becomes 32767.
     */
    private int encodeRaw(int celsius100) {
        int temp = celsius100 - RAW_OFFSET;
        if (temp > Short.MAX_VALUE) temp = Short.MAX_VALUE;
        return temp;
    }
    private int decodeRaw(int biased) {
        return biased + RAW_OFFSET;
    }

    /**
     * This fills and returns the shared tempBufB, which is overwritten every frame. Inputs below
     * -5001 do not fit the short cast.
     */
    private short[] encodeRawArray(int[] rawBuffer) {
        for (int pixelIdx = 0; pixelIdx < FRAME_WIDTH * FRAME_HEIGHT; ++pixelIdx) {
            int temp = rawBuffer[pixelIdx] - RAW_OFFSET;
            if (temp > Short.MAX_VALUE) temp = Short.MAX_VALUE;
            tempBufB[pixelIdx] = (short)temp;
        }
        return tempBufB;
    }

    private void processFrame(final byte[] frameBytes){
        // This local copy keeps one frame on one mode value even if SetMode runs meanwhile.
        float modeFactor =this.modeFactor;//sync access to variable
        int stepSize=0;
        if (frameBytes != null) {
            //process signals
            short sampleSize= configTable.registers[configTable.sampleSizeIndex()];//device sample size
            unpackBytesToShorts(frameBytes, frameShorts, sampleSize/2);
            // The temperature model runs only for calibration type 1 on a device of kind 2.
            if (1 == getCalibType() && 2 == deviceKind) {
                //calculate temperature via first order model
                short PROBE=frameShorts[14];
                short TECon= frameShorts[15];

                if(0 == modeFactor){ /*calibration mode */

                    stepSize=1;
                    tempPrevious= tempCurrent;
                    tempCurrent = tempModelV[0]+ tempModelV[1]*TECon;
                    // Smoothing starts only once warmupFrames exceeds 10, which is the 12th frame
                    // after a reset to 0. For example, with smoothAlpha 0.9, a previous value of
                    // 30 and a new value of 31, the result is 30.1.
                    if((smoothAlpha >0)&&(warmupFrames>10))tempCurrent=smoothAlpha* tempPrevious+(1.0- smoothAlpha)* tempCurrent;
                    tempPower =PROBE;
                    prevMeanTemp= meanCurrent;//previous mean temp
                    meanCurrent = tempModelW[0];//polynomial model
                    // This evaluates W[0]+W[1]*p+W[2]*p^2+...+W[5]*p^5 with p=PROBE; tempPower
                    // starts at p. For example, with PROBE 2 the powers used are 2, 4, 8, 16 and
                    // 32.
                    for (int i = 1; i < 6; ++i) {//calculate mean temperature
                        meanCurrent += tempModelW[i] * tempPower;
                        tempPower *=PROBE;
                    }
                    if((smoothAlphaAlt>0)&&(warmupFrames>10))meanCurrent=smoothAlphaAlt*prevMeanTemp+(1.0-smoothAlphaAlt)*meanCurrent;
                    frameValid =true;
                    //increment warmup frames
                    if(warmupFrames<11)warmupFrames++;
                    tempDiff=(float)(meanCurrent-tempCurrent);//temperature difference between mean and current

                    /*stabilisation calculation*/
                    if(1==stabilizeState){
                        nowNanos=System.nanoTime();
                        long diffNanos=nowNanos-startNanos;//calculate elapsed time
                        long minutes=TimeUnit.MINUTES.convert(diffNanos, TimeUnit.NANOSECONDS);
                        if (nowNanos-lastSampleNanos>intervalNanos) { // check if sampling interval is reached

                            lastSampleNanos=nowNanos;
                            //wait for stabilisation
                            if((stabilizeMinutes<=minutes)||(Math.abs(tempDiff)>tempDeltaLimit))
                            {stabilizeState =0;elapsedMinutes =minutes;}
                            //if stationary state is reached, status is set to 0
                            if(prevTemp !=unsetValue){
                                driftValue =tempDiff-prevTemp;//calculate drift
                                if(prevDrift!=unsetValue){//set exponentially smoothed drift
                                    // This is an exponential average that weights the old drift by
                                    // 0.75. For example, a prevDrift of 0.004 and a new drift of
                                    // 0.008 give 0.005.
                                    driftValue =SMOOTH_WEIGHT *prevDrift+(1.0-SMOOTH_WEIGHT)*driftValue;
                                    if(Math.abs(driftValue)<driftLimit)stableCount++;//check smoothed drift
                                    else stableCount=0;//reset stable count if drift is too high
                                    if(stableCount>=stableCountLimit)
                                    {stabilizeState =0;elapsedMinutes =minutes;}
                                }
                                else stableCount=0;//set stable count to zero
                                prevDrift =driftValue;
                            }
                            prevTemp =tempDiff;
                        }
                    }
                    else tempDiff = 0;
                }
                else {
                    // In mode 0 (modeFactor 0.05) temperature frames are invalid, which sends
                    // updateModeState to state 0 on a pending change.
                    frameValid =false;
                }
                updateModeState(frameValid, meanCurrent);
            }
            else
            if((0 == getCalibType())||(0!=modeFactor)){
                // Registers 13 and 18 both take the native result, and the previous register 18
                // value is fed back in as the limit. This branch runs for every frame except those
                // of a calibration type 1, kind 2 device.
                configTable.registers[13]=configTable.registers[18]=processRaw(frameBytes, sampleSize/2, FRAME_WIDTH, FRAME_HEIGHT, configTable.registers[18]);
                ConfigTableSend();
            }
            //update data for filter
            rawInputAlloc.copyFrom(frameBytes);
            //update parameters for calculation kernel
            kernelMain.setTecon(frameShorts[15]);
            kernelMain.setLevel(frameShorts[18]);
            // These are computed as int; a short squared always fits.
            kernelMain.setTeconSquared(frameShorts[15]*frameShorts[15]);
            kernelMain.setLevelSquared(frameShorts[18]*frameShorts[18]);
            kernelMain.setCalibType(calibType);
            kernelMain.setStepSize((short)stepSize) ;
            kernelMain.setTempDiff(tempDiff);
            kernelMain.setContrast(floatParams[0]);
            kernelMain.setSaturation(floatParams[1]);
            kernelMain.setTint(floatParams[2]);
            kernelMain.setStrength(floatParams[3]);
            kernelMain.setRadius(floatParams[4]);
            kernelMain.setStabilizeState(stabilizeState);

            // The main kernel writes its temperatures into centiCelsiusAlloc, which was set as its
            // temperature buffer in initAllocations.
            kernelMain.processImage(seqAlloc);
            centiCelsiusAlloc.copyTo(centiCelsius);
            replaceBadPixels(centiCelsius, zeroIndices, zeroIndices.length, FRAME_WIDTH, FRAME_HEIGHT, LUT_SIZE, centiCelsius[centerIndex]);
            // The callback receives centiCelsius itself, which the next frame overwrites.
            notifyTemperatures(centiCelsius,FRAME_WIDTH,FRAME_HEIGHT);
            // Both overrides still hold their sentinel only until SetTmaxTmin first sets one.
            // After that, auto behaviour depends on mTminUnset and mTmaxUnset alone.
            if((ciAUTO_TEMP_INDICATOR ==tmaxOverride)&&(ciAUTO_TEMP_INDICATOR==tminOverride)){
                //elements of array act as a pointers
                minMaxRaw[0]=-HALF_RANGE;
                minMaxRaw[1]=HALF_RANGE;
                renderFrame(tempBufA,encodeRawArray(centiCelsius),lutBytes,FRAME_WIDTH,FRAME_HEIGHT,LUT_SIZE,modeFactor,minMaxRaw,lutR, activePalette,this.ignoringRatio, mTminUnset, mTmaxUnset);
                minMaxRaw[0]=decodeRaw(minMaxRaw[0]);minMaxRaw[1]=decodeRaw(minMaxRaw[1]);
            }
            else{
                minMaxRaw[0]=encodeRaw(tminOverride);
                minMaxRaw[1]=encodeRaw(tmaxOverride);
                renderFrame(tempBufA,encodeRawArray(centiCelsius),lutBytes,FRAME_WIDTH,FRAME_HEIGHT,LUT_SIZE,modeFactor,minMaxRaw, lutR, activePalette,this.ignoringRatio, mTminUnset, mTmaxUnset);
                minMaxRaw[0]=decodeRaw(minMaxRaw[0]);minMaxRaw[1]=decodeRaw(minMaxRaw[1]);
            }
            //update temperature raw data
            tempOutAlloc.copyFrom(tempBufA);
            lutAlloc.copyFrom(lutBytes);
            //copy data for Bitmap
            kernelAux.setOffset(HALF_RANGE);
            kernelAux.processInts(seqAlloc);
            // bitmapAlloc was created from frontBitmap; both bitmaps share size and config, so the
            // copy fits either.
            bitmapAlloc.copyTo(backBitmap);
            /*write current palette to out palette*/
            for(int i = 0; i< PALETTE_SIZE; ++i){
                // lutR is filled by renderFrame; copying it keeps GetDynamicPalette stable while
                // the next frame renders.
                dynamicPalette[i]= lutR[i];
            }
            // double-buffering
            Bitmap temp = backBitmap;
            backBitmap =frontBitmap;
            frontBitmap= temp;
            //callback is made
            notifyBitmapFrame();
        }
    }
    //init allocations
    private void initAllocations() throws Exception {

        startNanos=System.nanoTime();
        lastSampleNanos=System.nanoTime();

        /**sequence allocation*/
        int[] indices = new int[FRAME_WIDTH * FRAME_HEIGHT];
        /* element#i =i*/
        for (int index = 0; index < FRAME_WIDTH * FRAME_HEIGHT; ++index)
            indices[index] = index;
        /* seqAlloc: from 0 to (FRAME_WIDTH*FRAME_HEIGHT)-1*/
        seqAlloc = Allocation.createSized(renderScript, Element.I32(renderScript) /*every element is Int32*/,FRAME_WIDTH*FRAME_HEIGHT, Allocation.USAGE_SCRIPT);
        seqAlloc.copyFrom(indices);
        /*allocation of device data, raw frame size in bytes*/
        rawInputAlloc=Allocation.createSized(renderScript, Element.U8(renderScript) /*every element is Uint8*/, DeviceIF.FRAME_BYTES,Allocation.USAGE_SCRIPT);
        centiCelsiusAlloc=Allocation.createSized(renderScript, Element.I32(renderScript),FRAME_WIDTH*FRAME_HEIGHT,Allocation.USAGE_SCRIPT);
        kernelMain.setTemperatures(centiCelsiusAlloc);
        kernelMain.setRawFrame(rawInputAlloc);
        // The header must be loaded before the maps, because readCalibrationStream decodes by
        // calibType. At this point calibrationDir is still the folder without a serial number.
        loadDeviceHeader();
        //calibration maps for startup
        loadCalibrationMaps();
        // Frames are ignored until StartVideo sets this back to true.
        dataLoaded =false;
        kernelMain.setPixelOffset(configTable.registers[configTable.sampleSizeIndex()]/2);
        //get bitmap
        frontBitmap = Bitmap.createBitmap(FRAME_WIDTH,FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        backBitmap =Bitmap.createBitmap(FRAME_WIDTH,FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmapAlloc =Allocation.createFromBitmap(renderScript, frontBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        kernelAux.setOutput(bitmapAlloc);
        Bitmap paletteBitmap = Bitmap.createBitmap(grayPalette, PALETTE_SIZE, 1, Bitmap.Config.ARGB_8888);
        paletteAlloc= Allocation.createFromBitmap(renderScript,paletteBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        kernelAux.setPalette(paletteAlloc);
        SetMode(0, null);//set mode by default
        //allocation of temperatures
        tempOutAlloc=Allocation.createSized(renderScript, Element.I16(renderScript) /*every element is Int16*/,FRAME_WIDTH*FRAME_HEIGHT, Allocation.USAGE_SCRIPT);
        kernelAux.setInput(tempOutAlloc);
        lutAlloc = Allocation.createSized(renderScript, Element.U8(renderScript), LUT_SIZE, Allocation.USAGE_SCRIPT);
        kernelAux.setLut(lutAlloc);
    }
    // Data loading
    private int findSentinelIndex(float[] data, int stride, int row) {//search for the first 1.0 value on first row, first column or diagonal
        // Row, column and diagonal entries are tested interleaved for each j, and the first hit
        // wins. For example, with stride 384 and j=2, indices 2, 768 and 770 are checked. If there
        // is no 1.0 at all, the result is 0, the first pixel.
        for(int j=0;j<row;j++){
            if (1.0f == data[j])
                return j;
            else if (1.0f == data[stride*j])
                return stride*j;
            else if(1.0f == data[j+stride*j])
                return j+stride*j;
        }
        return 0;
    }
    //copy calibration map to memory
    private void loadCalibrationMaps() {
        // Coefficient tables are reloaded only while no valid temperature frame has been seen;
        // otherwise the current mode's tables stay. Block 0 or block 2 registers are then applied
        // to match.
        if(!frameValid){
            kernelMain.setCoefA(coefAAlloc =loadTableAllocation(0));
            kernelMain.setCoefB(coefBAlloc =loadTableAllocation(1));
            kernelMain.setCoefC(coefCAlloc =loadTableAllocation(2));
            kernelMain.setCoefD(coefDAlloc =loadTableAllocation(3));
            kernelMain.setCoefE(coefEAlloc =loadTableAllocation(4));
            kernelMain.setCoefF(coefFAlloc =loadTableAllocation(5));
            kernelMain.setCoefG(coefGAlloc =loadTableAllocation(6));
            kernelMain.setCoefH(coefHAlloc =loadTableAllocation(7));
            kernelMain.setCoefI(coefIAlloc =loadTableAllocation(8));
        }
        /*Load optional values*/
        float[] optionalBuffer=readTableFile(9);//optional buffer
        centerIndex = findSentinelIndex(optionalBuffer,FRAME_WIDTH,FRAME_HEIGHT);
        // Two passes: the first sizes zeroIndices and the second fills it in ascending pixel
        // order. An all-zero optional table makes every pixel a zero index.
        int zeroCount=0;
        for(int i = 0; i< FRAME_WIDTH *FRAME_HEIGHT; ++i)
            if(0.0==optionalBuffer[i])zeroCount++;//count zeroes
        zeroIndices =new int[zeroCount];//int array of zeroes indices
        for(int i=0,j=0;i< FRAME_WIDTH *FRAME_HEIGHT;i++)
            if(0.0==optionalBuffer[i])zeroIndices[j++]=i;//copy zeros indexes to array
        //initialize mode with maps
        if(!frameValid) loadCalibrationBlock(0);
        else loadCalibrationBlock(2);
    }
    //switches threshold mode by the current temperature
    private void updateModeState(boolean frameValid, double tempCurrent) {
        // A pending change moves a valid state 0 to 2, and any invalid frame to 0. A valid frame
        // in state 1, 2 or 3 keeps its state but reloads its tables.
        if(modeChangePending){
            if(modeState ==0&&frameValid)modeState =2;
            else if (!frameValid)modeState =0;//return in mode 0
            modeChangePending=false;
            applyModeTables(modeState);
        }
        else if(!modeChangePending&&frameValid){
            // This is hysteresis with at most one step per frame: 1→2 above thresholdHigh, 2→1
            // below thresholdLow, 2→3 above thresholdHighAlt, and 3→2 below thresholdLowAlt. State
            // 0 is left only through a pending change.
            boolean modeApplied=true;
            if(1 == modeState &&tempCurrent>thresholdHigh){
                modeState =2;
            }
            else if(2 == modeState &&tempCurrent<thresholdLow){
                modeState =1;
            }
            else if(2 == modeState &&tempCurrent>thresholdHighAlt){
                modeState =3;
            }
            else if(3 == modeState &&tempCurrent<thresholdLowAlt){
                modeState =2;
            }
            else {
                modeApplied=false;
            }
            if(modeApplied){//if mode is changed, change all parameters
                applyModeTables(modeState);
            }
        }
    }
    //load the calibration maps of the current mode state
    private void applyModeTables(int modeState) {
        // This switches on the field, not the parameter; callers always pass the field. State 1
        // loads the "a" files, 2 the "b" files and 3 the "c" files, each in the same slot order:
        // 7, 5, 6, 2, 3, 4, 18, 19, 20, 21, 22. Calibration blocks 11a, 11b and 11c follow.
        switch (this.modeState) {
            case 1:
                kernelMain.setCoefA(coefAAlloc =loadTableAllocation(26));
                kernelMain.setCoefB(coefBAlloc =loadTableAllocation(20));
                kernelMain.setCoefC(coefCAlloc =loadTableAllocation(23));
                kernelMain.setCoefD(coefDAlloc =loadTableAllocation(11));
                kernelMain.setCoefE(coefEAlloc =loadTableAllocation(14));
                kernelMain.setCoefF(coefFAlloc =loadTableAllocation(17));
                kernelMain.setCoefG(coefGAlloc =loadTableAllocation(29));
                kernelMain.setCoefH(coefHAlloc =loadTableAllocation(32));
                kernelMain.setCoefI(coefIAlloc =loadTableAllocation(35));
                kernelMain.setCoefJ(coefJAlloc =loadTableAllocation(38));
                kernelMain.setCoefK(coefKAlloc =loadTableAllocation(41));
                loadCalibrationBlock(1);
                break;
            case 2:
                kernelMain.setCoefA(coefAAlloc =loadTableAllocation(27));
                kernelMain.setCoefB(coefBAlloc =loadTableAllocation(21));
                kernelMain.setCoefC(coefCAlloc =loadTableAllocation(24));
                kernelMain.setCoefD(coefDAlloc =loadTableAllocation(12));
                kernelMain.setCoefE(coefEAlloc =loadTableAllocation(15));
                kernelMain.setCoefF(coefFAlloc =loadTableAllocation(18));
                kernelMain.setCoefG(coefGAlloc =loadTableAllocation(30));
                kernelMain.setCoefH(coefHAlloc =loadTableAllocation(33));
                kernelMain.setCoefI(coefIAlloc =loadTableAllocation(36));
                kernelMain.setCoefJ(coefJAlloc =loadTableAllocation(39));
                kernelMain.setCoefK(coefKAlloc =loadTableAllocation(42));
                loadCalibrationBlock(2);
                break;
            case 3:
                kernelMain.setCoefA(coefAAlloc =loadTableAllocation(28));
                kernelMain.setCoefB(coefBAlloc =loadTableAllocation(22));
                kernelMain.setCoefC(coefCAlloc =loadTableAllocation(25));
                kernelMain.setCoefD(coefDAlloc =loadTableAllocation(13));
                kernelMain.setCoefE(coefEAlloc =loadTableAllocation(16));
                kernelMain.setCoefF(coefFAlloc =loadTableAllocation(19));
                kernelMain.setCoefG(coefGAlloc =loadTableAllocation(31));
                kernelMain.setCoefH(coefHAlloc =loadTableAllocation(34));
                kernelMain.setCoefI(coefIAlloc =loadTableAllocation(37));
                kernelMain.setCoefJ(coefJAlloc =loadTableAllocation(40));
                kernelMain.setCoefK(coefKAlloc =loadTableAllocation(43));
                loadCalibrationBlock(3);
                break;
            // State 4 leaves every table and register unchanged.
            case 4:
                break;
            // The default case covers state 0 and reloads the startup tables. coefJAlloc and
            // coefKAlloc keep whatever a mode state last set.
            default:
                kernelMain.setCoefA(coefAAlloc = loadTableAllocation(0));
                kernelMain.setCoefB(coefBAlloc = loadTableAllocation(1));
                kernelMain.setCoefC(coefCAlloc = loadTableAllocation(2));
                kernelMain.setCoefD(coefDAlloc = loadTableAllocation(3));
                kernelMain.setCoefE(coefEAlloc = loadTableAllocation(4));
                kernelMain.setCoefF(coefFAlloc = loadTableAllocation(5));
                kernelMain.setCoefG(coefGAlloc = loadTableAllocation(6));
                kernelMain.setCoefH(coefHAlloc = loadTableAllocation(7));
                kernelMain.setCoefI(coefIAlloc = loadTableAllocation(8));
                loadCalibrationBlock(0);
                break;
        }
    }

    private Allocation loadTableAllocation(int index){
        Allocation result = Allocation.createSized(renderScript, Element.F32(renderScript), FRAME_WIDTH * FRAME_HEIGHT, Allocation.USAGE_SCRIPT);
        result.copyFrom(readTableFile(index));
        return result;
    }

    //read table file data to array (assets, or local storage folder if not present)
    private float[] readTableFile(final int index){
        float[] tableData=new float[FRAME_WIDTH*FRAME_HEIGHT];
        String mCalibName=calibrationDir+File.separator+calibFilesAll[index];//calibration filename
        new File(calibrationDir).mkdirs();
        try{
            InputStream icalFileStream= assetManager.open(calibFilesAll[index]);
            OutputStream ocalFileStream = new FileOutputStream(mCalibName);
            readCalibrationStream(icalFileStream, tableData, ocalFileStream);
        }catch(IOException ioe){
            try{//try to open local file
                InputStream icalFileStream=new FileInputStream(mCalibName);
                readCalibrationStream(icalFileStream, tableData, null);
            }catch(FileNotFoundException ignored){}
        }
        return tableData;
    }

    /**
     * The stream is read in one call sized by available(). Type 0 tables are doubles: 384*288*8 =
     * 884736 bytes. Type 1 tables are floats: 442368 bytes. On a length mismatch, false is
     * returned, tableData stays zero and nothing is written out. For any other type, tableData is
     * left as is but the bytes are still copied.
     */
    private boolean readCalibrationStream(InputStream calibrationStream, float[] tableData, OutputStream outputStream) {
        boolean result=false;
        try{
            int size=calibrationStream.available();
            byte[] buffer=new byte[size];
            calibrationStream.read(buffer);
            calibrationStream.close();
            if(getCalibType()==0){
                double[] dBuffer=new double[size>>3];
                ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(dBuffer);//read bytes to double values
                if(tableData.length!=dBuffer.length)return result;
                for (int i = 0; i < tableData.length; i++)
                    tableData[i] = (float)dBuffer[i];
            }
            else if (getCalibType() == 1) {
                float[] fBuffer = new float[size>>2];
                ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(fBuffer);//read bytes to float values
                if(tableData.length!=fBuffer.length)return result;
                for (int i = 0; i < tableData.length; i++) {
                    tableData[i] = fBuffer[i];
                }
            }
            if(outputStream!=null){
                outputStream.write(buffer,0,size);
                outputStream.close();
            }
            result=true;
        }catch (Exception ignored){}
        return result;
    }

    // Cleanup
    private void destroyAllocations() {
        rawInputAlloc.destroy();
        tempOutAlloc.destroy();
        bitmapAlloc.destroy();
        seqAlloc.destroy();
        centiCelsiusAlloc.destroy();
        coefDAlloc.destroy();
        coefEAlloc.destroy();
        coefFAlloc.destroy();
        coefGAlloc.destroy();
        coefHAlloc.destroy();
        coefIAlloc.destroy();
        coefCAlloc.destroy();
        coefBAlloc.destroy();
        coefAAlloc.destroy();
        lutAlloc.destroy();
        paletteAlloc.destroy();/*destroy palette*/
        coefJAlloc.destroy();
        coefKAlloc.destroy();
    }
    //check for connection with Device
    private boolean isConnected() {
        // Any parsed frame counts as connected, even one whose serial fails IsValidSerial.
        return (SERIAL_UNSET!= serialNumber);
    }

    private void loadCalibrationBlock(int ctr){
        int index = 0;

        String sn = Integer.toString(serialNumber);
        String calfileName="";
        switch (ctr) {
            case 0:
                calfileName= mSyrelioPath+"/"+sn+"/11.bin";
                break;
            case 1:
                calfileName= mSyrelioPath+"/"+sn+"/11a.bin";
                break;
            case 2:
                calfileName= mSyrelioPath+"/"+sn+"/11b.bin";
                break;
            case 3:
                calfileName=mSyrelioPath+"/"+sn+"/11c.bin";
                break;
        }

        File calFile=new File(calfileName);
        int fileSize = (int)calFile.length();
        if (fileSize > 0) {
            // A file of exactly 256 bytes is read as 32 little-endian doubles, whatever the
            // calibration type. Each double is truncated to a short register, so a type 1 file
            // must not be 256 bytes long.
            if (256 == fileSize) {
                byte[] buffer = new byte[fileSize];
                double[] dbuffer=new double[buffer.length / 8];
                try {
                    FileInputStream fis = new FileInputStream(calFile);
                    fis.read(buffer);
                    fis.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
                ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(dbuffer);
                // Only the first 32 registers are replaced.
                for (index = 0; index < 32; index++)
                    configTable.registers[index] = (short) dbuffer[index];
                ConfigTableSend();
            }
            else if (1 == getCalibType()) {
                byte[] buffer = new byte[fileSize];
                short[] sbuffer=new short[buffer.length / 2];
                ByteBuffer b=ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
                try {
                    FileInputStream fis = new FileInputStream(calFile);
                    fis.read(buffer);
                    fis.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
                ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sbuffer);
                for (index = 0; index < 0x20; ++index) {
                    // Register 13 keeps the value processRaw last wrote.
                    if (13 == index)++index;//register 13 is skipped
                    configTable.registers[index] = sbuffer[index];
                }
                ConfigTableSend();
                paramJ = sbuffer[0x20];
                paramK = sbuffer[0x21];
                paramI = b.getFloat(68);
                for (index = 0; index < 3; ++index)
                    doubleParams[index] = b.getFloat(72 + index * 4);
                // paramJ, paramK and paramI must all be read before this call; floatParams are
                // read afterwards.
                setTempModel(paramJ, paramK, paramI);
                for (index = 0; index < 5; ++index)
                    floatParams[index] = b.getFloat(84 + index * 4);
            }
        }
    }

    public void SetTmaxTmin(int tmaxParam, int tminParam) {
        // Integer.MIN_VALUE means automatic. Passing it leaves the earlier override in place and
        // only sets the flag.
        mTmaxUnset=tmaxParam==ciAUTO_TEMP_INDICATOR;
        if(!mTmaxUnset)  tmaxOverride=tmaxParam;
        mTminUnset=tminParam==ciAUTO_TEMP_INDICATOR;
        if(!mTminUnset)  tminOverride=tminParam;

    }
    /*get dynamic palette*/
    public int[] GetDynamicPalette() {
        return dynamicPalette;
    }
    //load parameters from 0.bin file
    private void loadDeviceHeader() {
        int index = 0;
        String serialNumber=Integer.toString(this.serialNumber);
        String nameOfFile=mSyrelioPath+"/"+serialNumber+"/0.bin";
        File headerFile= new File(nameOfFile);
        int fileSize =(int)headerFile.length();
        int offsetBytes=6;//amount of bytes before the labels
        int bytesOfArray=72-offsetBytes;//bytes to copy to label strings
        String tmpString;
        if(fileSize>0){
            byte[] buffer=new byte[fileSize];
            short[] sbuffer=new short[buffer.length/2];
            float[] fbuffer=new float[buffer.length/4];
            try{
                FileInputStream fis=new FileInputStream(headerFile);
                fis.read(buffer);
                fis.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
            byte[] tempBuffer=Arrays.copyOfRange(buffer,offsetBytes,offsetBytes+bytesOfArray);
            tmpString=new String(tempBuffer, Charset.forName("UTF-8"));
            // The label substrings need at least 65 decoded characters, so the 66 label bytes
            // should be single-byte UTF-8. Characters 19, 29 and 59 are not copied into any label.
            deviceNameLabel=tmpString.substring(0,19);
            deviceRevisionCode=tmpString.substring(20,29);
            deviceBuildLabel=tmpString.substring(30,59);
            deviceShortLabel =tmpString.substring(60,65);
            ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sbuffer);
            calibType=sbuffer[0];profileId =sbuffer[1];deviceKind=sbuffer[2];
            ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(fbuffer);
            baseCoefA=fbuffer[0x12];
            baseCoefB=fbuffer[0x13];
            tempModelV[0]=fbuffer[0x14];
            tempModelV[1]=fbuffer[0x15];
            for(int i=0x16;i<0x1c;i++)tempModelW[index++]=fbuffer[i];
            smoothAlpha =fbuffer[0x1c];
            smoothAlphaAlt=fbuffer[0x1d];
            thresholdLow=fbuffer[0x1e];// low value for threshold in mode 2
            thresholdHigh=fbuffer[0x1f];// high value for threshold in mode 2
            thresholdLowAlt=fbuffer[0x20];// low value for threshold in mode 3
            thresholdHighAlt=fbuffer[0x21];// high value for threshold in mode 3
            stabilizeMinutes=fbuffer[0x22];/*stab time*/
            tempDeltaLimit=fbuffer[0x23];/*temperature difference limit*/
            driftLimit=fbuffer[0x24];
            intervalNanos=fbuffer[0x25];
            // A profile of 1 or less replaces the file values with a 10 s interval, 3 stable
            // samples and a drift limit of 0.005. Other profiles keep the file's interval and
            // drift limit and need only 1 stable sample.
            if(profileId<=1){
                intervalNanos=10;
                stableCountLimit=3;
                driftLimit=0.005f;
            }
            else{
                stableCountLimit=1;
            }
            // The interval is stored as seconds, and the fraction is dropped before conversion.
            // For example, 2.5 becomes 2 s, which is 2,000,000,000 ns.
            intervalNanos= TimeUnit.NANOSECONDS.convert((long) intervalNanos,TimeUnit.SECONDS);
        }
    }
    //getCalibType
    private short getCalibType() {
        return calibType;
    }

    public boolean IsThDevice() {return (2==deviceKind);}

    public void Close() {deviceIf.Stop();
        videoRunning=false;//the video stops with the link; StartVideo starts it again after a reconnect
        // The next received frame parses the serial number again.
        serialNumber=SERIAL_UNSET;//marks the device as disconnected
    }

    public void SetIgnoringRatio(float v) {ignoringRatio =v;}

    private native short Func1(byte[] frameBytes, int count, int rowWidth, int columnHeight, short maxLevel);
    private native int Func2(int[] valueTable, int[] selected, int selectedCount, int rowWidth, int columnHeight, int maxEntries, int peak);
    private native int Func3(short[] content, short[] temperatures, byte[] lut, int rowWidth, int columnHeight, int rangeSize, float stretch, int[] minMax, int[] lutR, int[] paletteLevels, float ignoringRatio, boolean tminAuto, boolean tmaxAuto);
    private native void Func4(int[] paletteLevels);
    private native float Func5();
    private native void Func6(double paramJ, double paramK, double paramI);

}
