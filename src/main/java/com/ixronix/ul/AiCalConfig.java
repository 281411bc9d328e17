package com.ixronix.ul;

import java.util.Date;

/**
 * <p>
 * This class is used to perform analog input calibration tasks. Users should
 * not instantiate instances of this class. To get a instance of this class, the
 * user should call the AiDevice.getConfig() method and then call the
 * AiConfig.getCalConfig() method. Once this class has been instantiated the
 * user may adjust the calibration configuration of the AI subsystem through the
 * methods in this class.
 */
public class AiCalConfig {
   private Ai_Module mAiModule = null;
   /**
    * True routes the date and table-type calls to the expansion variants. getCalCoef and calibrate
    * use the same module calls either way.
    */
   private boolean mExp;

   /**
    * AiCalConfig constructor.
    * 
    * @param module
    *           The Ai object managing the subsystem. This object must continue
    *           to exist for this AiCalConfig object to function.
    * @param exp
    *           boolean True to specify the expansion subsystem.
    */
   AiCalConfig(Ai_Module module, boolean exp) {
      mAiModule = module;
      mExp = exp;
   }

   /**
    * Gets the calibration coefficients for a specified channel and options.
    * 
    * @param chanNum
    *           The A/D input channel to read
    * @param chanMode
    *           The channel mode.
    * @param range
    *           The input voltage range.
    * @param units
    *           The units.
    * @throws ULException
    */
   public CalCoef getCalCoef(int chanNum, AiChanMode chanMode, Range range, AiUnit units)
           throws ULException {
      // Each method checks the connection first, so a disconnected device throws ULException
      // before the module is touched.
      mAiModule.daqDev().checkConnection();

      // Returns what the module reports as raw coefficients for this channel, mode, range and
      // units combination.
      return mAiModule.getRawCalCoef(chanNum, chanMode, range, units);
   }

   /**
    * Gets the calibration date
    * 
    * @throws ULException
    */
   public Date getCalDate() throws ULException {
      mAiModule.daqDev().checkConnection();

      // The flag set at construction picks which stored date is read. It cannot change afterwards.
      return mExp ? mAiModule.getExpCalDate() : mAiModule.getCalDate();
   }

   /**
    * Calibrates the AI subsystem
    * 
    * @throws ULException
    */
   public void calibrate() throws ULException {
      mAiModule.daqDev().checkConnection();

      mAiModule.calibrate();
   }

   /**
    * Sets the calibration workspace to factory specified
    * calibration table for the analog input subsystem
    * 
    * @param calTableType
    *           The calibration table type
    * @throws ULException
    */
   public void setCalTableType(CalTableType calTableType) throws ULException {
      mAiModule.daqDev().checkConnection();

      // The table type is written to either the expansion or the main workspace, never both.
      if(mExp) {
         mAiModule.setExpCalTableType(calTableType);
      } else {
         mAiModule.setCalTableType(calTableType);
      }
   }

   /**
    * Gets the calibration table type specified in the
    * analog input subsystem calibration workspace
    * 
    * @throws ULException
    */
   public CalTableType getCalTableType() throws ULException {
      mAiModule.daqDev().checkConnection();

      return mExp ? mAiModule.getExpCalTableType() : mAiModule.getCalTableType();
   }
}
