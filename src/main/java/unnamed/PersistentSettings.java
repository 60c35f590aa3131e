/*
 * Keeps string settings in a Hashtable that is filled from a named RMS record store on
 * construction and written back whole by save. Each record is one UTF-8 "key|value" string.
 * isEmpty checks the store itself rather than the in-memory table. Record store exceptions are
 * thrown unchecked through rethrow. The class also carries static arcsin and arccos helpers built
 * on an arctangent series.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class PersistentSettings {

	private String storeName;

	private Hashtable values;

	public PersistentSettings(String storeName) {
		this.storeName = storeName;
		values = new Hashtable();
		load();
	}

	
	/**
	 * @param key
	 * @return return null if no such setting
	 */
	public final String get(String key) {
		return (String) values.get(key);
	}
	public final void put(String key, String value) {
		// Hashtable refuses null values, so null is stored as "". A saved "key|" reloads as "".
		if (value == null) { value = ""; }
		values.put(key, value);
	}

	private void load() {
		try {
			RecordStore recordStore = null;
			RecordEnumeration re = null;
			
			try {
				// Opening with true creates the store if it does not exist.
				recordStore = RecordStore.openRecordStore(storeName, true);
				
				re = recordStore.enumerateRecords(null, null, false);
				
				while(re.hasNextElement()) {
					String entry;
					
					entry = new String(re.nextRecord(), "utf-8");
					
					// The split is at the first '|', so values may contain '|' but keys may not.
					// For example, "a|b|c" reloads as key "a" with value "b|c".
					int i = entry.indexOf("|");
					put(entry.substring(0, i), entry.substring(i + 1));
				}
			} finally {
				if (re != null) {
					re.destroy();
				}
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Counts stored records, not in-memory entries, so unsaved puts are not seen.
	 */
	public final boolean isEmpty() {
		try {
			RecordStore recordStore = null;
			
			try {
				recordStore = RecordStore.openRecordStore(storeName, true);
				return recordStore.getNumRecords() == 0;
			} finally {
				if (recordStore != null) { 
					recordStore.closeRecordStore();
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final void save() {
		try {
			RecordStore recordStore = null;
			RecordEnumeration re = null;
			try {
				recordStore = RecordStore.openRecordStore(storeName, true);
				
				re = recordStore.enumerateRecords(null, null, false);
				
				// Every old record is deleted before the current table is written, so keys removed
				// in memory do not survive.
				while(re.hasNextElement()) {
					recordStore.deleteRecord(re.nextRecordId());
				}
				
				byte[] data;
				Enumeration keys = values.keys();
				while	(keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					String value = get(key);
					
					String entry = key + "|" + value;
					data = entry.getBytes("utf-8");
					recordStore.addRecord(data, 0, data.length);
				}
				
			} finally {
				if (re != null) {
					re.destroy();
				}
				
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Leaves storeName and values null and loads nothing.
	 */
	public PersistentSettings() {}

	/**
	 * The series stops once a term is smaller than 1e-20 in magnitude.
	 */
	private static final double ACC = 1e-20;

	/**
	 * Sums x - x^3/3 + x^5/5 ... up to the x^99 term. Callers keep |x| at or below about 0.414, so
	 * terms shrink quickly.
	 */
	private static double atanSeries(double x) {
		double value = x;
		double numerator = x;
		double x2 = x*x;
		boolean toSubtract = true;
		for (int i=3; i<=100; i+=2) {
			  numerator *= x2;
			  double term = numerator/i;
			  if (!(term > -ACC && term < ACC)) {
				  if (toSubtract) {
					  value -= term;
				  } else {
					  value += term;
				  }
				  toSubtract = !toSubtract;
				  if (Double.isInfinite(value) || Double.isNaN(value)) {
					  return value;
				  }
			  } else
			    break;
			  }
			  return value;
			}

			public static double arcsin(double x) {
			if((x>1.) || (x<-1.)) return Double.NaN;
			double den = Math.sqrt(1.0 - x*x);
			double y = x;
			boolean yIsDenom = false;
			// arcsin(x) = atan(x/√(1-x²)). Swapping the operands keeps the ratio within ±1, and
			// the result is later corrected from π/2.
			if(Math.abs(y)>Math.abs(den)) {
			  yIsDenom = true;
			  double tmp = y;
			  y = den;
			  den = tmp;
			}
			if(den == 0) return Double.NaN;
			double z = y/den;
			double arctan;
			if(z<=0.41421356237309515 && z>=-0.41421356237309515) {
			  arctan = atanSeries(z);
			} else if(z>0) {
			  // Uses atan(z) = π/4 - atan((1-z)/(1+z)). For x=0.8, the swap gives z=0.75, so π/4 -
			  // atan(0.1429) = 0.6435, and π/2 - 0.6435 = 0.9273.
			  arctan = (Math.PI/4.)-atanSeries((1.- z)/(1.+ z));
			} else {
			  arctan = atanSeries((1.+ z)/(1. - z)) - (Math.PI/4.);
			}
			if(yIsDenom) {
			  if(arctan>=0.) {
			    return (Math.PI/2.) - arctan;
			  } else {
			    // For x=-0.8, z=-0.75 gives an arctan of -0.6435, and the result is -(π/2 -
			    // 0.6435) = -0.9273.
			    return -((Math.PI/2.) + arctan);
			  }
			} else
			  return arctan;
			}

			public static double arccos(double x) {
			if((x>1.) || (x<-1.)) return Double.NaN;
			return (Math.PI/2.) - arcsin(x);
		}

	// lets checked record store exceptions pass through methods that declare none
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original Throwable propagates unchanged. The
		// RuntimeException return type lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
	
}
