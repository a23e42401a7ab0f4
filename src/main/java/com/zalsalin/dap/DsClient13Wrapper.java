/*
 * Adapts the android.dolby.DsClient service client to the DolbyClient interface and passes its
 * service events on to a DsClientListener. The constructor creates the client by reflection and
 * builds four fixed parameter presets. initialise then registers this object for events and binds
 * the service, and release undoes both. Most API methods forward one call to the client, log and
 * print any exception, and return null, 0 or false instead of throwing. The connection callbacks
 * set the connected flag that setDsOn checks, and applyProfile selects a profile and then writes
 * its preset values.
 */
package com.zalsalin.dap;

import android.content.Context;
import android.dolby.DsClient;
import android.dolby.DsClientSettings;
import android.dolby.IDsClientEvents;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
* DS SDK client for version 1.3 
* This class wraps the DsClient library and implements IDsClientEvents.
* */
class DsClient13Wrapper implements DolbyClient, IDsClientEvents
{
	private final static String TAG = "DsClient13Wrapper"; //Tag for logging

	/**
	 * Typed view of clientInstance, used for all non-reflective calls. It stays null if
	 * construction fails, and the NullPointerException that follows is absorbed by the API
	 * methods' catch blocks. release is covered too, because bound cannot become true while client
	 * is null.
	 */
	private DsClient client = null;
	/**
	 * clientClass and clientInstance let setDsOn look up setDsOnChecked and setDsOn by name at run
	 * time, and fall back to the second when the first fails.
	 */
	private Class<?> clientClass = null;
	private Object clientInstance = null;
	/**
	 * Only the connection callbacks set this. setDsOn does nothing while it is false.
	 */
	private boolean connected = false;
	/**
	 * True from a successful bind in initialise until release.
	 */
	private boolean bound = false;
	private Context context = null;
	private DsClientListener listener = null;
	/**
	 * Entry i holds the parameter values that applyProfile writes for profile i. Only entries 0 to
	 * 3 exist, so other profiles get no parameter writes.
	 */
	private ArrayList<HashMap<String, Integer>> paramPresets = new ArrayList<HashMap<String, Integer>>(); 

	/**
	 * Must run before initialise. Any failure is only logged, never thrown. The presets are built
	 * after the instance, so a failed load, instantiation or cast leaves paramPresets empty.
	 */
	public DsClient13Wrapper(Context context, DsClientListener listener)
	{
		//Store the caller and listener for events
		this.context = context;
		this.listener = listener;

		//Create a DsClient and the parameter presets.
		try
		{ 
			clientClass = Class.forName("android.dolby.DsClient");

			// newInstance needs an accessible no-argument constructor; a missing class or
			// constructor goes to the catch below.
			clientInstance = clientClass.newInstance();
			client = (DsClient)clientInstance;

			//One preset of DS internal parameters per profile index.
			HashMap<String, Integer> parameters;

			// Preset 0 sets dea 5, deon 1, dhsb 96, dssb 96, dvla 7 and ieon 0; later presets
			// change only some of these and a few others.
			parameters = new HashMap<String, Integer>();
			parameters.put("aoon", 2);
			parameters.put("dea", 5);
			parameters.put("ded", 0);
			parameters.put("deon", 1);
			parameters.put("dhrg", 0);
			parameters.put("dhsb", 96);
			parameters.put("dssa", 10);
			parameters.put("dssb", 96);
			parameters.put("dssf", 200);
			parameters.put("dvla", 7);
			parameters.put("dvle", 1);
			parameters.put("dvme", 0);
			parameters.put("geon", 0);
			parameters.put("iea", 10);
			parameters.put("ieon", 0);
			parameters.put("ngon", 2);
			parameters.put("plb", 0);
			parameters.put("plmd", 4);
			parameters.put("vdhe", 2);
			parameters.put("vmb", 144);
			parameters.put("vmon", 2);
			parameters.put("vspe", 2);
			// Presets are added in order, so list position equals the profile index that
			// applyProfile uses.
			paramPresets.add(parameters);

			// Preset 1 differs from preset 0 only in dea 7, deon 0, dhsb 48, dssb 0, dvla 4 and
			// ieon 1.
			parameters = new HashMap<String, Integer>();
			parameters.put("aoon", 2);
			parameters.put("dea", 7);
			parameters.put("ded", 0);
			parameters.put("deon", 0);
			parameters.put("dhrg", 0);
			parameters.put("dhsb", 48);
			parameters.put("dssa", 10);
			parameters.put("dssb", 0);
			parameters.put("dssf", 200);
			parameters.put("dvla", 4);
			parameters.put("dvle", 1);
			parameters.put("dvme", 0);
			parameters.put("geon", 0);
			parameters.put("iea", 10);
			parameters.put("ieon", 1);
			parameters.put("ngon", 2);
			parameters.put("plb", 0);
			parameters.put("plmd", 4);
			parameters.put("vdhe", 2);
			parameters.put("vmb", 144);
			parameters.put("vmon", 2);
			parameters.put("vspe", 2);
			paramPresets.add(parameters);

			// Preset 2 differs from preset 1 only in dhsb 0, dvla 0 and ieon 0.
			parameters = new HashMap<String, Integer>();
			parameters.put("aoon", 2);
			parameters.put("dea", 7);
			parameters.put("ded", 0);
			parameters.put("deon", 0);
			parameters.put("dhrg", 0);
			parameters.put("dhsb", 0);
			parameters.put("dssa", 10);
			parameters.put("dssb", 0);
			parameters.put("dssf", 200);
			parameters.put("dvla", 0);
			parameters.put("dvle", 1);
			parameters.put("dvme", 0);
			parameters.put("geon", 0);
			parameters.put("iea", 10);
			parameters.put("ieon", 0);
			parameters.put("ngon", 2);
			parameters.put("plb", 0);
			parameters.put("plmd", 4);
			parameters.put("vdhe", 2);
			parameters.put("vmb", 144);
			parameters.put("vmon", 2);
			parameters.put("vspe", 2);
			paramPresets.add(parameters);

			// Preset 3 differs from preset 2 only in dea 10, deon 1, dvle 0, vdhe 0, vmon 0 and
			// vspe 0.
			parameters = new HashMap<String, Integer>();
			parameters.put("aoon", 2);
			parameters.put("dea", 10);
			parameters.put("ded", 0);
			parameters.put("deon", 1);
			parameters.put("dhrg", 0);
			parameters.put("dhsb", 0);
			parameters.put("dssa", 10);
			parameters.put("dssb", 0);
			parameters.put("dssf", 200);
			parameters.put("dvla", 0);
			parameters.put("dvle", 0);
			parameters.put("dvme", 0);
			parameters.put("geon", 0);
			parameters.put("iea", 10);
			parameters.put("ieon", 0);
			parameters.put("ngon", 2);
			parameters.put("plb", 0);
			parameters.put("plmd", 4);
			parameters.put("vdhe", 0);
			parameters.put("vmb", 144);
			parameters.put("vmon", 0);
			parameters.put("vspe", 0);
			paramPresets.add(parameters);

			android.util.Log.i(TAG, "DS client1.3 created on thread:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception creating DS client: " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}
	}

	/*****************
	 * API methods. *
	 *****************/

	@Override
	public void initialise()
	{
		// The listener is registered before binding, so this object is already set to receive the
		// callbacks a bind produces. bound is set only when both calls return without throwing,
		// including when client is null.
		try
		{
			android.util.Log.i(TAG, "Binding DS1.3+ Service");

			client.setEventListener(this); //Set up the client event listener.

			client.bindDsService(context);
			bound = true;
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception binding DS client: " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}
	}

	@Override
	public void release()
	{
		// Nothing is unbound unless initialise bound the service.
		if (bound)
		{
			DsLog.debug(TAG,"Unbinding DS1.3+ client");

			// Clearing connected here makes setDsOn return 1 right after release, without waiting
			// for a disconnect callback.
			connected = false;
			bound = false;
			client.setEventListener(null); //Remove the client event listener.
			client.unBindDsService(context);
		}
	}

	@Override
	public String getMajorVersion()
	{
		// Returns getDsVersion, or null if the call throws.
		String retVal = null;

		try
		{
			retVal = client.getDsVersion();
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception getting DS version : " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public String getMinorVersion()
	{
		// Same pattern as getMajorVersion, but reads getDsApVersion.
		String retVal = null;

		try
		{
			retVal = client.getDsApVersion();
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception getting DS library version : " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public boolean isEnabled()
	{
		// false is also the failure value, so a caller cannot tell an off state from a failed
		// query.
		boolean retVal = false;

		try
		{
			retVal = client.getDsOn();
			DsLog.debug(TAG,"->getDsOn: " + retVal);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception getting DS client on state : " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public int getProfileType(int profile)
	{
		// Returns the IEQ preset of the given profile. On failure it returns 0, which a caller
		// cannot tell apart from a preset of 0.
		int retVal = 0;

		try
		{
			retVal = client.getIeqPreset(profile);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception getting DS IEQ preset : " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public String[] getProfileNames()
	{
		// If getProfileNames returns null, the toString call throws inside the try; this is logged
		// and null is returned.
		String[] retVal = null;

		try
		{
			retVal = client.getProfileNames();
			DsLog.debug(TAG,"->getProfileNames: " + retVal.toString());
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception getting DS profile names : " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public Object getProfileSettings(int profile)
	{
		// The DsClientSettings comes back typed as Object. setProfileSettings applies only values
		// of that type, so settings passed back should come from here.
		DsClientSettings retVal = null;

		try
		{
			retVal = client.getProfileSettings(profile);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception setting DS profile settings : " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public int getDeviceType()
	{
		// Reports getBandCount, or 0 on failure.
		int retVal = 0;

		try
		{
			retVal = client.getBandCount();
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception getting DS band count: " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public int getProfileCount()
	{
		// Returns 0 on failure, so a loop up to this count does nothing when the client is
		// unavailable.
		int retVal = 0;

		try
		{
			retVal = client.getProfileCount();
			DsLog.debug(TAG,"->getProfileCount: " + retVal);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception getting number of DS profiles : " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public int getSelectedProfile()
	{
		// Returns 0 on failure, which cannot be told apart from profile 0 being selected.
		int retVal = 0;

		try
		{
			retVal = client.getSelectedProfile();
			DsLog.debug(TAG,"->getSelectedProfile : "+ retVal);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception getting DS profile : " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public boolean isProfileEnabled(int profile)
	{
		// Answers isProfileModified for the profile, not whether it is switched on; returns false
		// on failure.
		boolean retVal = false;

		try
		{
			retVal = client.isProfileModified(profile);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception checking DS profile '"+profile+"' is modified: " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public float[] getEqualizerGains(int modeIndex, int profile)
	{
		// Returns the getGeq gains for the mode and profile, or null on failure, so callers must
		// check for null.
		float[] retVal = null;

		try
		{
			retVal = client.getGeq(modeIndex, profile);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception getting DS GEQ: " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public int[] getPropertyInts(String name)
	{
		// Reads a parameter by key, such as the keys in paramPresets; returns null on failure.
		int[] retVal = null;
		try
		{
			retVal = client.getDsApParam(name);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception getting DS internal parameteres: " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}
		return retVal;
	}

	@Override
	public int[] getCapabilities()
	{
		// Returns getBandFrequencies, or null on failure.
		int[] retVal = null;

		try
		{
			retVal = client.getBandFrequencies();
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception getting DS band frequencies: " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public void getPropertyValues(String name, final int[] value)
	{
		// Writes value to the named parameter through setDsApParam; nothing is read back or
		// returned.
		try
		{
			client.setDsApParam(name, value);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception setting DS internal parameteres: " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}
	}

	@Override
	public int setDsOn(final boolean on)
	{
		// Returns 1 for failure and 0 for success. Before the connect callback, or after release,
		// it returns 1 without touching the client.
		if (connected == false)
		{
			return 1;
		}

		int ret_val1 = 0;
		int ret_val = 0;
		// Despite its name, this records whether the state read back after the call equals the
		// requested state.
		boolean on_state_changed = false;

		// Any exception in this block falls back to the plain setDsOn path. That includes
		// NoSuchMethodException when setDsOnChecked is absent, or an exception from the getDsOn
		// calls.
		try
		{
			//use setDsOnChecked:
			Log.d(TAG,"DS1.5+ setDsOnChecked on/off:" +client.getDsOn() + " changed to:"+on);
			//now use setDsOnChecked instead of setDsOn:
			Method method = clientClass.getMethod("setDsOnChecked",boolean.class);
			// The checked setter's int result is kept, and a result above 0 counts as failure
			// below.
			ret_val1 = ((Integer)method.invoke(clientInstance, on)).intValue();
			
			on_state_changed = (client.getDsOn() == on);
			DsLog.debug(TAG,"setDsOnChecked,return:" + ret_val1);
		}
		catch (Exception checked_ex)
		{
			//use setDsOn
			DsLog.debug(TAG,"Exception setting DS client " + (on?"on":"off") + " (checked) : " + checked_ex.getMessage());
			try 
			{
				Log.d(TAG,"DS1.3 setDsOn on/off:" +client.getDsOn() + " changed to:"+on);
				Method method = clientClass.getMethod("setDsOn",boolean.class);
				method.invoke(clientInstance, on);
				
				// The plain setter returns nothing, so success rests only on the state read back,
				// and ret_val1 stays 0.
				on_state_changed = (client.getDsOn() == on);
			}
			catch (Exception ds_ex)
			{
				DsLog.debug(TAG, "Exception setting DS client " + (on?"on":"off") + " : " + ds_ex.getMessage());
				// When both paths fail, the method returns 1 at once.
				return 1;
			}
		}

		// Example: setDsOnChecked returns 0 and getDsOn then equals on, giving 0. A return of 2,
		// or a read-back that differs, gives 1.
		if ((ret_val1 > 0) || (on_state_changed != true)) 
		{
			ret_val = 1;
		}
		
		return ret_val;
	}

	@Override
	public void setNotificationsEnabled(boolean enabled)
	{
		try
		{
			// enabled is passed straight through, so true turns non-persistent mode on.
			client.setNonPersistentMode(enabled);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception setting DS non-persistent mode: " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}
	}

	@Override
	public void setProfileIndex(int profile)
	{      
		try
		{
			// Only selects the profile; unlike applyProfile, it writes no preset parameters.
			client.setSelectedProfile(profile);
			DsLog.debug(TAG,"->setSelectedProfile : "+  profile);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception selecting DS profile '"+profile+"' : " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}
	}

	@Override
	public void setProfileSettings(int profile, Object settings)
	{
		// Any other type, including null, is ignored with no log.
		if (settings instanceof DsClientSettings)
		{
			try
			{
				client.setProfileSettings(profile, (DsClientSettings)settings);
			}
			catch (Exception ds_ex)
			{
				android.util.Log.e(TAG, "Exception setting DS profile settings : " + ds_ex.getMessage());
				ds_ex.printStackTrace();
			}
		}
	}

	@Override
	public void setProfileName(int profile, String name)
	{
		try
		{
			client.setProfileName(profile, name);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception setting DS profile '"+profile + "' name : " +ds_ex.getMessage());
			ds_ex.printStackTrace();
		}
	}

	@Override
	public void setProfileValue(int profile, int type)
	{
		try
		{
			client.setIeqPreset(profile, type);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception setting DS IEQ preset '"+type+"' : " +ds_ex.getMessage());
			ds_ex.printStackTrace();
		}
	}

	@Override
	public void setCurrentProfile(int type)
	{
		try
		{
			// Passes type to resetProfile; nothing is selected.
			client.resetProfile(type);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception resetting DS profile '"+type+"' : " +ds_ex.getMessage());
			ds_ex.printStackTrace();
		}
	}

	@Override
	public void setEqualizerGains(int modeIndex, int profile, float[] gains)
	{
		try
		{
			client.setGeq(modeIndex, profile, gains);
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception setting DS GEQ: " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}
	}

	@Override
	public void applyProfile(int profileIndex)
	{
		try
		{
			// The profile is selected before any parameter write, so if selection throws, no
			// presets are written.
			client.setSelectedProfile(profileIndex);
			int[] params = null;
			// Only indices 0 to 3 have presets; any other index only selects the profile.
			if (profileIndex >=0 && profileIndex < paramPresets.size()) 
			{
				HashMap<String,Integer> preset = paramPresets.get(profileIndex);
				// HashMap order is unspecified, so the keys are written in no fixed order.
				final Set<Map.Entry<String, Integer>> entrySet = preset.entrySet();
				for(Map.Entry<String,Integer> entry : entrySet)
				{
					String key = entry.getKey();
					Integer presetvalue = entry.getValue();
					// Any exception, such as a null array from getDsApParam, ends the loop and
					// leaves the remaining keys unwritten.
					params = client.getDsApParam(key);
					// Only single-value parameters are compared and written; all others are
					// skipped.
					if(params.length != 1) continue;
					//only update if the value isn't already appropriate
					DsLog.debug(TAG,"ak params, profile: "+profileIndex+" key: "+key+" OEM setting:" +params[0]+" Dolby setting:"+presetvalue);
					// presetvalue unboxes to int here, so the comparison is by value. Example: for
					// profile 1, a current dhsb of 96 is rewritten to 48, while aoon already at 2
					// is left alone.
					if(presetvalue != params[0])
					{
						params[0] = presetvalue;
						client.setDsApParam(key, params);
					}
				}	
			}
		}
		catch (Exception ds_ex)
		{
			android.util.Log.e(TAG, "Exception selecting Dolby Default DS profile '"+profileIndex+"' : " + ds_ex.getMessage());
			ds_ex.printStackTrace();
		}
	}

	public void notifyClientConnected()
	{
		android.util.Log.d(TAG, "-> onClientConnected "+Thread.currentThread().getName()+" id:"+Thread.currentThread().getId());
		// connected is set before the listener runs, so a listener that calls setDsOn from
		// onClientConnected2 is not refused.
		connected = true;
		listener.onClientConnected2();
		DsLog.debug(TAG,"<- onClientConnected:"+connected);
	}

	public void notifyClientDisconnected()
	{
		DsLog.debug(TAG,"-> onClientDisconnected");
		// connected is cleared before the listener runs, so setDsOn called from the listener
		// returns 1.
		connected = false;
		listener.onClientDisconnected2();
		DsLog.debug(TAG,"<- onClientDisconnected:"+connected);
	}

	public void notifyDolbySurroundOn(boolean on)
	{
		DsLog.debug(TAG,"-> onDolbySurroundOn");
		listener.onDolbySurroundOn2(on);
	}

	public void notifyEqSettingsChanged(int modeIndex, int profileIndex)
	{
		// Only logs; no listener method receives equalizer changes.
		DsLog.debug(TAG,"-> onEqSettingsChanged");
	}

	public void notifyProfileNameChanged(int profileIndex, String name)
	{
		listener.onProfileNameChanged2(profileIndex, name);
	}

	public void notifyProfileSelected(int profileIndex)
	{
		DsLog.debug(TAG,"-> onProfileSelected");
		listener.onProfileSelected2(profileIndex);
	}

	public void notifyProfileSettingsChanged(int profileIndex)
	{
		DsLog.debug(TAG,"-> onProfileSettingsChanged");
		listener.onProfileSettingsChanged2(profileIndex);
	}
}
