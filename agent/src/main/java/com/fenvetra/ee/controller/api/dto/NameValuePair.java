/*
 * Represents a persistable string name/value pair and gathers static helpers that move pairs
 * between arrays, maps, lists and CSV text. Equality and hashing both use name and value, with
 * null treated as a value of its own. Several helpers return the shared empty array or one of
 * their inputs instead of a new array, so callers should not assume they own the result.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@GenProto(needsList=true, protoFile="DtoBase.proto", replacementMessage=".appdynamics.pb.Common.NameValuePair", replacementDefiningProto="Common.proto")
@UiCodeGen
public class NameValuePair extends APersistentObject implements SingularitySerializable {
	
	@IgnoreProtoGen
    private static final long serialVersionUID = 1L;

	@IgnoreProtoGen
    public static final NameValuePair[] EMPTY_NAME_VALUE_PAIR_ARRAY = new NameValuePair[] {};

	@FieldPosition(2)
    private String name;

	@FieldPosition(3)
    private String value;

	public NameValuePair() {
		// no-op
	}

	public NameValuePair(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}

	public NameValuePair(String name, Object value) {
		// Stores value.toString(), or null for a null value; e.g. new NameValuePair("port", 8080)
		// stores "8080". The (String)null casts below select the String constructor explicitly.
		this(name, value == null? null : value.toString());
	}

	/**
	 * Copies this pair's name and value into the given object rather than returning a new one; dto
	 * must be non-null.
	 */
	public void deepCopy(NameValuePair dto) {
		dto.setName(this.name);
		dto.setValue(this.value);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
    public String toString() {
		return "Name:" + name + ", Value:" + value;	
	}

	@Override
	public boolean equals(Object obj) {
		boolean equalsSoFar;
		if (EqualsUtil.safeCompareRefs(obj, this)) {
			return true;
		}
		if (obj instanceof NameValuePair) {
			NameValuePair nvp = (NameValuePair) obj;
			// A null name matches only a null name, and the value check below follows the same
			// rule; both must match.
			if (this.getName() == null) {
				equalsSoFar = nvp.getName() == null;
			} else {
				equalsSoFar = this.getName().equals(nvp.getName());
			}
			if (!equalsSoFar) {
				return false;
			}
			if (this.getValue() == null) {
				return nvp.getValue() == null;
			}
			return this.getValue().equals(nvp.getValue());
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = 17;
		// Mixes the name hash and then the value hash with multiplier 37 from seed 17, using 0 for
		// null, so it agrees with equals: e.g. any two (null, null) pairs hash to 37 * (37 * 17) =
		// 23273.
		result = 37 * result + (this.getName() == null ? 0 : this.getName().hashCode());
		result = 37 * result + (this.getValue() == null ? 0 : this.getValue().hashCode());
		return result;
	}

    /**
     * The truncation is done directly on the objects name and value fields
     * so do not call this on an object that was made from a static final instance
     */
    public void truncateTo(int maxNumberChars) {
        // A negative limit throws IllegalStateException before anything is changed; the one limit
        // is then applied to both name and value.
        if (maxNumberChars < 0) {
            throw new IllegalStateException("invalid max number chars: " + maxNumberChars);
        }
        truncateTo(maxNumberChars, maxNumberChars);
    }

    /**
     * The truncation is done directly on the objects name and value fields
     * so do not call this on an object that was made from a static final instance
     */
    public void truncateTo(int maxNameChars, int maxValueChars) {
        if (maxNameChars < 0) {
            throw new IllegalStateException("invalid max name chars: " + maxNameChars);
        }
        if (maxValueChars < 0) {
            throw new IllegalStateException("invalid max value chars: " + maxValueChars);
        }
        // Only strings longer than the limit are cut, keeping their leading characters; e.g.
        // truncateTo(3, 5) turns name "abcdef" into "abc" and leaves value "xyz" and any null
        // field untouched.
        String tmpName = this.name;
        if (tmpName != null && tmpName.length() > maxNameChars) {
            this.name = tmpName.substring(0, maxNameChars);
        }
        String tmpValue = this.value;
        if (tmpValue != null && tmpValue.length() > maxValueChars) {
            this.value = tmpValue.substring(0, maxValueChars);
        }
    }
	
	public static Map<String, String> convertNameValuePairsToMap(NameValuePair[] nameValues){
		Map<String, String> nameValuePairs = null;
		// Backed by a HashMap, so entry order is not kept and a repeated name keeps the last
		// value; unlike the ordered variant below, elements are not checked for null.
		nameValuePairs = new HashMap<String, String>();
		if (nameValues != null) {
			for(NameValuePair nameValue: nameValues) {
				nameValuePairs.put(nameValue.getName(), nameValue.getValue());
			}
		}
		return nameValuePairs;
	}

	public static Map<String, String> convertNameValuePairsToOrderedMap(NameValuePair[] nameValues){
		Map<String, String> nameValuePairs = null;
		// LinkedHashMap keeps the order in which names first appear; a repeated name keeps its
		// first position but takes the last value, and null elements are skipped.
		nameValuePairs = new LinkedHashMap<String, String>();
		if (nameValues != null) {
			for(NameValuePair nameValue: nameValues) {
				if (nameValue != null) {
					nameValuePairs.put(nameValue.getName(), nameValue.getValue());
				}
			}
		}
		return nameValuePairs;
	}
	
	public static NameValuePair[] convertMap(Map<String, String> nameValueMap) {
		NameValuePair[] nameValues;
		NameValuePair nameValue;
		if (nameValueMap == null || nameValueMap.size() == 0) {
			nameValues = EMPTY_NAME_VALUE_PAIR_ARRAY;
		} else {
			nameValues = new NameValuePair[nameValueMap.size()];
			int inx = 0;
			// Pairs follow the map's own key iteration order, which is why the ordered variant
			// passes a TreeMap here.
			for(String key: nameValueMap.keySet()){
				nameValue = new NameValuePair(key, nameValueMap.get(key));
				nameValues[inx] = nameValue;
				inx++;
			}
		}
		return nameValues;
	}

	/**
	 * return sorted (by name) NameValuePairs
	 */
	public static NameValuePair[] convertMapToOrderedNameValuePairs(Map<String, String> nameValueMap) {
		NameValuePair[] nameValues;
		if (nameValueMap == null || nameValueMap.isEmpty()) {
			nameValues = EMPTY_NAME_VALUE_PAIR_ARRAY;
		} else {
			Map<String, String> sortedMap;
			// Copying into a TreeMap sorts names by natural String order before conversion; a null
			// key in the input makes this copy throw NullPointerException.
			sortedMap = new TreeMap<String, String>(nameValueMap);
			nameValues = NameValuePair.convertMap(sortedMap);
		}
		return nameValues;
	}
	
	/**
	 * return sorted (by name) NameValuePair array
	 */
	public static NameValuePair[] orderNameValuePairs(NameValuePair[] pairs) {
		NameValuePair[] nameValues;
		if (pairs == null || pairs.length == 0) {
			nameValues = EMPTY_NAME_VALUE_PAIR_ARRAY;
		} else {
			Map<String, NameValuePair> sortedMap;
			sortedMap = new TreeMap<String, NameValuePair>();
			// Null names are rejected with IllegalArgumentException, and a repeated name keeps the
			// later pair, so the result can be shorter: e.g. [b=1, a=2, b=3] gives [a=2, b=3].
			for (NameValuePair pair : pairs) {
				if (pair.getName() == null) {
					throw new IllegalArgumentException("name value pair cannot have a null name");
				}
				sortedMap.put(pair.getName(), pair);
			}
			nameValues = CollectionHelper.collectionToArray(sortedMap.values(), new NameValuePair[sortedMap.size()]);
		}
		return nameValues;
	}
	
	/**
	 * return sorted (by name) NameValuePair[]
	 */
	public static NameValuePair[] convertListToOrderedNameValuePairs(List<String> list) {
		NameValuePair[] nameValuePairs;
		if (list == null || list.isEmpty()) {
			nameValuePairs = EMPTY_NAME_VALUE_PAIR_ARRAY;
		} else {
			// A single name needs no sorting and skips the list copy, but it still gets the
			// null-name check.
			if (list.size() == 1) {
				String name = list.get(0);
				if (name == null) {
					throw new IllegalArgumentException("name value pair cannot have a null name");
				}
				return new NameValuePair[]{ new NameValuePair(name, (String)null) };
			}
			// Sorting happens on a copy, so the caller's list keeps its order; duplicates stay,
			// each becoming its own pair with a null value, unlike orderNameValuePairs.
			List<String> copy = new ArrayList<String>(list);
			CollectionHelper.sort(copy);
			nameValuePairs = new NameValuePair[copy.size()];
			for (int i = 0; i < nameValuePairs.length; i++) {
				String name = copy.get(i);
				if (name == null) {
					throw new IllegalArgumentException("name value pair cannot have a null name");
				}
				nameValuePairs[i] = new NameValuePair(name, (String)null);
			}
		}
		return nameValuePairs;
	}
	
	public static NameValuePair getByName(NameValuePair[] pairs, String name) {
		if (pairs == null) {
			return null;
		}
		// Returns the first pair whose name equals the argument; the elements scanned must be
		// non-null and have non-null names, since getName().equals is called on each.
		for (NameValuePair pair : pairs) {
			if (pair.getName().equals(name)){
				return pair;
			}
		}
		return null;
	}
	
	public static String convertNVPToCSV(NameValuePair[] pairs) {
	    if (pairs == null) {
	        return "";
	    }
	    StringBuilder sb = new StringBuilder();
	    NameValuePair pair;
	    // Joins entries as name=value, with commas between them and none at the end; e.g. [a=1,
	    // b=null] gives "a=1,b=null", and an empty array gives "". Names and values are written as
	    // they are.
	    for (int i = 0; i < pairs.length; i++) {
	        pair = pairs[i];
	        sb.append(pair.getName()).append("=").append(pair.getValue());
	        if (i != pairs.length - 1) {
	            sb.append(",");
	        }
        }
	    return sb.toString();
	}

	/**
	 * @return null if the name is not found
	 */
	public static String safeGetValueByName(NameValuePair[] pairs, String name) {
	    NameValuePair pair = NameValuePair.getByName(pairs, name);
	    return pair == null ? null : pair.getValue();
	}
    
	/**
	 * If either input is null or empty, the other input is returned as is
	 * (an empty array when both are null); otherwise a new array is built.
	 * @return an array containing both original and newly added name value pairs
	 */
	public static NameValuePair[] expandArray(NameValuePair[] originalArray, NameValuePair... addedPairs) {
		// A null original hands back the varargs array itself, so later writes to the result are
		// seen through the caller's array.
		if (originalArray == null) {
			return addedPairs == null ? EMPTY_NAME_VALUE_PAIR_ARRAY : addedPairs;
		} else if (addedPairs == null || addedPairs.length == 0) {
			return originalArray;
		}
		if (originalArray.length == 0) {
			return addedPairs;
		}
        // Original pairs come first, then the added ones; e.g. lengths 2 and 3 give a new array of
        // 5, with the added pairs at indexes 2 to 4.
        NameValuePair[] returnArray = new NameValuePair[originalArray.length + addedPairs.length];
        System.arraycopy(originalArray, 0, returnArray, 0, originalArray.length);
        System.arraycopy(addedPairs, 0, returnArray, originalArray.length, addedPairs.length);
        return returnArray;
	}

	/**
	 * If there is nothing to add, the original array is returned as is;
	 * otherwise a new array is built.
	 * @return an array containing both original and newly added name value pairs
	 */
    public static NameValuePair[] expandArray(NameValuePair[] originalArray, Collection<NameValuePair> listOfPairsToAdd) {
        NameValuePair[] returnArray = originalArray;
        if (listOfPairsToAdd != null && listOfPairsToAdd.size() > 0) {
            // A null or empty collection leaves the original reference as the result, even when it
            // is null; added pairs follow the collection's iteration order.
            if (returnArray == null) {
                // if the original array is null, just copy the added pairs into the return array
                returnArray = CollectionHelper.collectionToArray(listOfPairsToAdd, new NameValuePair[listOfPairsToAdd.size()]);
            } else {
                returnArray = new NameValuePair[originalArray.length + listOfPairsToAdd.size()];
                System.arraycopy(originalArray, 0,  returnArray, 0, originalArray.length);            
                int idx = originalArray.length;
                for (NameValuePair nextPair : listOfPairsToAdd) {
                    returnArray[idx++] = nextPair;
                }
            }
        }
        return returnArray;
    }
}
