/*
 * Shared base for every analog input module, holding the loaded channel queue, the calibration
 * bookkeeping and the AiInfo, AiConfig and AiDevice objects that belong to the module. Subclass
 * constructors declare capabilities through the setters at the end, which write straight into
 * mInfo; the argument checks then validate each request against those values before a subclass
 * talks to the device. Conversion runs getCalCoef, which loads stored coefficients lazily through
 * the overridable loadAdcCoefficients and getCalCoefIndex and then folds in engineering-unit
 * scaling. calData applies one coefficient to one raw value, and getScanCalCoefs builds one per
 * scan position.
 */
package com.ixronix.ul;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

/**
 * Base of every analog input module. The device operations throw BADDEVICETYPE here; modules
 * override what their device supports. Capabilities are kept in AiInfo.
 */
class Ai_Module extends IO_Module {
	/** The loaded channel queue; null while no queue is loaded. */
	protected ArrayList<AQueueElement> mAQueue = null;

	protected int mRetrigCount = 0;

	/** Raw count-domain coefficients indexed by getCalCoefIndex; loaded on first use. */
	protected ArrayList<CalCoef> mCalCoefs = null;

	/**
	 * Not assigned in this class, so getTransferMode returns null until a subclass sets it.
	 */
	protected TransferMode mTransferMode;

	private int mSampleSize = 0;
	/**
	 * Zero, the default, makes getCalCoef skip stored coefficients, so a module that never calls
	 * setCalCoefCount converts with slope 1 and offset 0.
	 */
	private int mCalCoefCount = 0;
	private int mCalCoefsStartAddr = 0;
	private int mCalDateAddr = -1;
	/**
	 * Only stored and returned by calModeEnabled; nothing in this class acts on it.
	 */
	private boolean mCalModeEnabled = false;

	/**
	 * Field initializers run after the IO_Module constructor returns, so these objects exist by
	 * the time subclass constructors call the capability setters that fill mInfo.
	 */
	private AiInfo mInfo = new AiInfo(this);
	private AiConfig mConfig = new AiConfig(this);
	private AiDevice mDev = new AiDevice(this);

	Ai_Module(DaqDevice daqDevice) {
		super(daqDevice);
	}

	/**
	 * The three accessors return the single instances created with the module, so every caller
	 * shares one AiInfo, AiConfig and AiDevice.
	 */
	@Override
	AiDevice getDev() {
		return mDev;
	}

	@Override
	AiInfo getInfo() {
		return mInfo;
	}

	@Override
	AiConfig getConfig() {
		return mConfig;
	}

	//=======================================================================
	// Device operations

	public double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {
		// Every device operation below keeps this default unless a subclass overrides it, so
		// calling one a module does not override fails with BADDEVICETYPE.
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/**
	 * @return the actual scan rate
	 */
	public double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan,
			double rate, EnumSet<AiScanOption> options, AiUnit unit, double[][] data) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void aLoadQueue(AQueueElement[] queue) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold,
			ThresholdUnit unit, long retriggerCount) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	public Status getStatus() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void calibrate() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	Date getCalDate() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	Date getExpCalDate() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	CalTableType getCalTableType() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setCalTableType(CalTableType calTableType) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	CalTableType getExpCalTableType() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setExpCalTableType(CalTableType calTableType) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	AiChanType getChanType(int channel) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setChanType(int channel, AiChanType chanType) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	AiChanType getExpChanType(int channel) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setExpChanType(int channel, AiChanType chanType) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	TcType getChanTcType(int channel) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setChanTcType(int channel, TcType tcType) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void enableOpenTcDetection(boolean enable) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	boolean isOpenTcDetectionEnabled() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	public void enableInternalPacerOutput(boolean enableOutput) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	public boolean isInternalPacerOutputEnabled() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	public double tIn(int channel, TempScale scale) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/** Modules that take no options override only the two-argument form. */
	public double tIn(int channel, TempScale scale, EnumSet<TempOption> options) throws ULException {
		// The options are dropped here; if neither form is overridden, the two-argument form
		// throws BADDEVICETYPE.
		return tIn(channel, scale);
	}

	public void tInScan(int lowChan, int highChan, TempScale scale, double[] data) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/** Modules that take no options override only the four-argument form. */
	public void tInScan(int lowChan, int highChan, TempScale scale, EnumSet<TempOption> options,
			double[] data) throws ULException {
		// Same as tIn: the options never reach a module that overrides only the four-argument
		// form.
		tInScan(lowChan, highChan, scale, data);
	}

	//=======================================================================
	// Argument checks

	void check_AIn_Args(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {
		// The mode is checked first because the channel count and the range list are looked up per
		// mode; with several faults, BADCHANMODE wins.
		if (chanMode == null || !mInfo.getChanModes().contains(chanMode))
			throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);

		// The bound is exclusive: with 8 differential channels declared, channels 0..7 pass and 8
		// fails.
		if (channel < 0 || channel >= getNumChans(chanMode))
			throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

		if (range == null || !mInfo.getRanges(chanMode).contains(range))
			throw new ULException(getAppContext(), ErrorInfo.BADRANGE);

		if (unit == null || !mInfo.getUnits().contains(unit))
			throw new ULException(getAppContext(), ErrorInfo.BADUNIT);
	}

	void check_AInScan_Args(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan,
			double rate, EnumSet<AiScanOption> options, double[][] data) throws ULException {
		int numChans;

		// Without a pacer no scan is possible, and this is reported before any argument is looked
		// at.
		if (!hasPacer())
			throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

		if (getScanState() == 1)
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);

		// The pair is rejected here even though each option alone may pass the supported-set check
		// at the end.
		if (options.contains(AiScanOption.SINGLEIO) && options.contains(AiScanOption.BLOCKIO))
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);

		// A loaded queue replaces the mode and the channel span; its entries were checked when it
		// was loaded.
		if (queueEnabled()) {
			// lowChan, highChan, chanMode and range are then not checked at all.
			numChans = queueLength();
		} else {
			if (chanMode == null || !mInfo.getChanModes().contains(chanMode))
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);

			if (lowChan < 0 || lowChan > highChan || highChan >= getNumChans(chanMode))
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

			if (range == null || !mInfo.getRanges(chanMode).contains(range))
				throw new ULException(getAppContext(), ErrorInfo.BADRANGE);

			// For example, lowChan 2 and highChan 5 give 4 channels.
			numChans = highChan - lowChan + 1;
		}

		// An external clock sets the rate, so no limit applies. In burst mode the rate is already
		// the aggregate sample rate.
		if (!options.contains(AiScanOption.EXTCLOCK)) {
			// Example: rate 1000 across 4 channels gives 4000 checked against the throughput
			// limit; with BURSTMODE the 1000 itself is compared.
			double throughput = options.contains(AiScanOption.BURSTMODE) ? rate : rate * numChans;
			// BURSTIO selects the burst limits here and, through getMaxScanRate(options), for the
			// rate too.
			double maxThroughput = options.contains(AiScanOption.BURSTIO) ? mInfo.getMaxBurstThroughput()
					: mInfo.getMaxThroughput();

			// rate <= 0 is caught even when the minimum scan rate is zero.
			if (rate <= 0 || rate < mInfo.getMinScanRate() || rate > getMaxScanRate(options)
					|| throughput > maxThroughput)
				throw new ULException(getAppContext(), ErrorInfo.BADRATE);
		}

		if (data == null)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);

		// One row per scanned channel, each holding samplesPerChan values.
		if (data.length < numChans)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);
		// Extra rows or longer rows are allowed; with 4 channels and 100 samples, data[4][100] is
		// the smallest accepted array.
		for (int i = 0; i < numChans; i++) {
			if (data[i] == null || data[i].length < samplesPerChan)
				throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);
		}

		// This runs last, so a request with a bad rate and an unsupported option reports BADRATE.
		if (!getScanOptions().containsAll(options))
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
	}

	void check_GetCalCoefIndex_Args(int channel, AiChanMode chanMode, Range range) throws ULException {
		// Only the channel is checked; chanMode only selects the channel count, and range is left
		// to the override.
		if (channel < 0 || channel >= getNumChans(chanMode))
			throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
	}

	//=======================================================================
	// Calibration and scaling

	/** Loads mCalCoefs from the device; devices that store coefficients override it. */
	void loadAdcCoefficients() throws ULException {
	}

	/** Index into mCalCoefs; the base has none. */
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException {
		// Modules with stored coefficients override this; the 1608G maps by range alone.
		return -1;
	}

	/** The stored coefficient, loaded on first use. DEADDEV when none can be loaded. */
	private CalCoef getStoredCalCoef(int channel, AiChanMode chanMode, Range range) throws ULException {
		// Loading is retried on every call while the list is null or empty; once filled it is
		// reused.
		if (mCalCoefs == null || mCalCoefs.size() == 0)
			loadAdcCoefficients();

		// DEADDEV is thrown when loading still leaves no coefficients.
		if (mCalCoefs == null || mCalCoefs.size() == 0)
			throw new ULException(getAppContext(), ErrorInfo.DEADDEV);

		return mCalCoefs.get(getCalCoefIndex(channel, chanMode, range));
	}

	/**
	 * The coefficients that map a raw count to the unit: counts = slope * raw + offset, then volts =
	 * counts * lsb + EU offset. NOCALIBRATEDATA, or a device without stored coefficients, uses slope
	 * 1 and offset 0 in counts.
	 */
	CalCoef getCalCoef(int channel, AiChanMode chanMode, Range range, EnumSet<AiScanOption> options,
			AiUnit unit) throws ULException {
		CalCoef calCoef = new CalCoef();
		calCoef.slope = 1.0;
		calCoef.offset = 0.0;

		// A null options set, as calData passes, means calibrated data is used whenever
		// coefficients exist.
		if (getCalCoefCount() > 0 && (options == null || !options.contains(AiScanOption.NOCALIBRATEDATA))) {
			CalCoef stored = getStoredCalCoef(channel, chanMode, range);
			// Values are copied into a fresh CalCoef so the scaling below never alters the cached
			// stored entry.
			calCoef.slope = stored.slope;
			calCoef.offset = stored.offset;
		}

		if (unit != AiUnit.COUNTS) {
			EUScale euScale = daqDev().getEUScaling(range);
			// With 16-bit resolution and an EU scale of 20 and offset -10, lsb is 20/65536; raw
			// 32768 at slope 1 gives 32768 * lsb - 10 = 0.0 volts.
			double lsb = euScale.scale / Math.pow(2.0, getResolution());
			calCoef.slope *= lsb;
			// The count-domain offset is scaled by lsb before the EU offset is added, since it was
			// expressed in counts.
			calCoef.offset = calCoef.offset * lsb + euScale.offset;
		}
		return calCoef;
	}

	/** One coefficient per scan position; with a queue loaded, position i is queue element i. */
	CalCoef[] getScanCalCoefs(int lowChan, int highChan, AiChanMode chanMode, Range range,
			EnumSet<AiScanOption> options, AiUnit unit) throws ULException {
		// With a queue loaded, lowChan, highChan, chanMode and range are ignored.
		int count = queueEnabled() ? queueLength() : highChan - lowChan + 1;
		CalCoef[] calCoefs = new CalCoef[count];

		for (int i = 0; i < count; i++) {
			if (queueEnabled()) {
				AQueueElement element = mAQueue.get(i);
				calCoefs[i] = getCalCoef(element.channel, element.mode, element.range, options, unit);
			} else {
				calCoefs[i] = getCalCoef(lowChan + i, chanMode, range, options, unit);
			}
		}
		return calCoefs;
	}

	/**
	 * Converts a raw count to calibrated counts or volts. Counts are rounded and clipped to
	 * 0..2^resolution-1.
	 */
	double calData(int channel, AiChanMode chanMode, Range range, long rawData, AiUnit unit) throws ULException {
		// No options are passed, so NOCALIBRATEDATA cannot apply here.
		CalCoef calCoef = getCalCoef(channel, chanMode, range, null, unit);
		double data = calCoef.slope * rawData + calCoef.offset;

		if (unit == AiUnit.COUNTS) {
			// The shift is done in long, so a 32-bit resolution gives 4294967295 instead of
			// overflowing int.
			long maxCount = (1L << getResolution()) - 1;
			// At 16 bits, 65535.7 rounds to 65536 and clips to 65535; -0.3 rounds to 0.
			data = Math.min(Math.max(Math.floor(data + 0.5), 0), maxCount);
		}
		return data;
	}

	/** The stored coefficient itself; in volts the offset is expressed in volts. */
	CalCoef getRawCalCoef(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {
		// Unlike getCalCoef this ignores getCalCoefCount, so a module with no stored coefficients
		// gets DEADDEV.
		CalCoef stored = getStoredCalCoef(channel, chanMode, range);
		CalCoef calCoef = new CalCoef();
		calCoef.slope = stored.slope;
		calCoef.offset = stored.offset;

		// Only the offset is converted to volts and no EU offset is added; the slope stays
		// unitless.
		if (unit != AiUnit.COUNTS)
			calCoef.offset *= daqDev().getEUScaling(range).scale / Math.pow(2.0, getResolution());

		return calCoef;
	}

	/** Devices report Celsius; VOLTS and NOSCALE values pass through. */
	double convertTemp(double tempC, TempScale scale) {
		// For example, 100 C gives 212 F and 0 C gives 273.15 K; any other scale, Celsius
		// included, is returned unchanged.
		if (scale == TempScale.FAHRENHEIT)
			return tempC * 9.0 / 5.0 + 32.0;
		if (scale == TempScale.KELVIN)
			return tempC + 273.15;
		return tempC;
	}

	boolean calModeEnabled() {
		return mCalModeEnabled;
	}

	void enableCalMode(boolean enable) {
		mCalModeEnabled = enable;
	}

	//=======================================================================
	// Queue, transfer and memory layout

	boolean queueEnabled() {
		return mAQueue != null;
	}

	/**
	 * Call only when queueEnabled() is true, since mAQueue is null otherwise.
	 */
	int queueLength() {
		return mAQueue.size();
	}

	TransferMode getTransferMode() {
		return mTransferMode;
	}

	void setSampleSize(int sampleSize) {
		mSampleSize = sampleSize;
	}

	int getSampleSize() {
		return mSampleSize;
	}

	void setCalCoefCount(int count) {
		mCalCoefCount = count;
	}

	int getCalCoefCount() {
		return mCalCoefCount;
	}

	void setCalCoefsStartAddr(int addr) {
		mCalCoefsStartAddr = addr;
	}

	int getCalCoefsStartAddr() {
		return mCalCoefsStartAddr;
	}

	/** -1 (the default) means the device stores no calibration date. */
	void setCalDateAddr(int addr) {
		mCalDateAddr = addr;
	}

	int getCalDateAddr() {
		return mCalDateAddr;
	}

	//=======================================================================
	// Capabilities, kept in AiInfo

	void setTotalNumChans(int numChans) {
		// Each delegate below reads or writes mInfo, the same object getInfo hands out, so values
		// set in a subclass constructor are what callers see.
		mInfo.setTotalNumChans(numChans);
	}

	int getTotalNumChans() {
		return mInfo.getTotalNumChans();
	}

	void setNumChans(AiChanMode chanMode, int count) {
		mInfo.setNumChans(chanMode, count);
	}

	int getNumChans(AiChanMode chanMode) {
		return mInfo.getNumChans(chanMode);
	}

	void addChanType(int firstChan, int lastChan, AiChanType chanType) {
		mInfo.addChanType(firstChan, lastChan, chanType);
	}

	void addTcType(int firstChan, int lastChan, TcType tcType) {
		mInfo.addTcType(firstChan, lastChan, tcType);
	}

	void setResolution(int resolution) {
		mInfo.setResolution(resolution);
	}

	int getResolution() {
		return mInfo.getResolution();
	}

	void setMinScanRate(double rate) {
		mInfo.setMinScanRate(rate);
	}

	void setMaxScanRate(double rate) {
		mInfo.setMaxScanRate(rate);
	}

	double getMaxScanRate() {
		return mInfo.getMaxScanRate();
	}

	/** The burst rate applies with BURSTIO. */
	double getMaxScanRate(EnumSet<AiScanOption> options) {
		// Only BURSTIO switches to the burst rate; BURSTMODE alone keeps the normal maximum.
		return options.contains(AiScanOption.BURSTIO) ? mInfo.getMaxBurstRate() : mInfo.getMaxScanRate();
	}

	void setMaxThroughput(double throughput) {
		mInfo.setMaxThroughput(throughput);
	}

	void setMaxBurstRate(double rate) {
		mInfo.setMaxBurstRate(rate);
	}

	void setMaxBurstThroughput(double throughput) {
		mInfo.setMaxBurstThroughput(throughput);
	}

	void setFifoSize(int size) {
		mInfo.setFifoSize(size);
	}

	void setScanOptions(EnumSet<AiScanOption> options) {
		mInfo.setScanOptions(options);
	}

	EnumSet<AiScanOption> getScanOptions() {
		return mInfo.getScanOptions();
	}

	void addRange(AiChanMode chanMode, Range range) {
		mInfo.addRange(chanMode, range);
	}

	void setChanModes(EnumSet<AiChanMode> chanModes) {
		mInfo.setChanModes(chanModes);
	}

	EnumSet<AiChanMode> getChanModes() {
		return mInfo.getChanModes();
	}

	void setUnits(EnumSet<AiUnit> units) {
		mInfo.setUnits(units);
	}

	void setTriggerTypes(EnumSet<TriggerType> types) {
		mInfo.setTriggerTypes(types);
	}

	EnumSet<TriggerType> getTriggerTypes() {
		return mInfo.getTriggerTypes();
	}

	void setMaxQueueLength(AiChanMode chanMode, int length) {
		mInfo.setMaxQueueLength(chanMode, length);
	}

	int getMaxQueueLength(AiChanMode chanMode) {
		return mInfo.getMaxQueueLength(chanMode);
	}

	void setQueueTypes(EnumSet<AiQueueType> types) {
		mInfo.setQueueTypes(types);
	}

	void setChanQueueLimitations(EnumSet<AiChanQueueLimitation> limitations) {
		mInfo.setChanQueueLimitations(limitations);
	}

	void hasPacer(boolean hasPacer) {
		// Setter overload of the getter below, which check_AInScan_Args consults before any other
		// scan check.
		mInfo.hasPacer(hasPacer);
	}

	boolean hasPacer() {
		return mInfo.hasPacer();
	}

	void hasTempChan(boolean hasTempChan) {
		mInfo.hasTempChan(hasTempChan);
	}

	void hasExp(boolean hasExp, int startExpChan) {
		// startExpChan is the device channel number of the first expansion channel; the TC32
		// passes 32.
		mInfo.hasExp(hasExp, startExpChan);
	}
}
