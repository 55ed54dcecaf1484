/*
 * Represents a persistable property: a definition plus either a string value or a file, where the
 * definition's type decides which of the two counts as the value. Static helpers look properties
 * up by definition name, read the effective value, fall back to definition defaults and build
 * property arrays from definitions. copy() keeps id and version while deepCopy() resets both to 0.
 * Each delegates to the matching method on the nested file and definition when they are present.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.PropertyType;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.Objects;

@UiCodeGen
@TSCodeGen(exclude=true)
public class Property extends APersistentObject {

	private PropertyDefinition definition;

    private String stringValue;

	private File fileBinary;

    public Property() {
        // no-op.
    }

	public Property(PropertyDefinition definition, String stringValue) {
		this.definition = definition;
		this.stringValue = stringValue;
	}

	@Override
	public Property copy() {
		Property copy = new Property();
		copy.setId(this.getId());
		copy.setVersion(this.getVersion());
		copy.setStringValue(this.getStringValue());
		File file = this.getFileBinary();
		if (file != null) {
			copy.setFileBinary(file.copy());
		}
		PropertyDefinition def = this.getDefinition();
		if (def != null) {
			copy.setDefinition(def.copy());
		}
		return copy;
	}

	public Property deepCopy() {
		Property deepCopy = new Property();
		// Zeroing id and version, unlike copy() above, leaves the result without the source's
		// identity.
		deepCopy.setId(0);
		deepCopy.setVersion(0);
		deepCopy.setStringValue(this.getStringValue());
		File file = this.getFileBinary();
		if (file != null) {
			deepCopy.setFileBinary(file.deepCopy());
		}
		PropertyDefinition def = this.getDefinition();
		if (def != null) {
			deepCopy.setDefinition(def.deepCopy());
		}
		return deepCopy;
	}
	
	public String getStringValue() {
		return stringValue;
	}

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

	public PropertyDefinition getDefinition() {
		return definition;
	}

	public void setDefinition(PropertyDefinition definition) {
		this.definition = definition;
	}

    public File getFileBinary() {
        return fileBinary;
    }

    public void setFileBinary(File fileBinary) {
        this.fileBinary = fileBinary;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Property) {
            Property propObj = (Property) obj;
            // Compares the definition name and the effective value. A null definition throws
            // NullPointerException.
            return this.getDefinition().getName().equals(propObj.getDefinition().getName()) &&
                    Objects.equals(getPropertyValue(this), getPropertyValue(propObj));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the definition's own hash with the hash of the effective value, using
        // multiplier 31 and 0 for nulls.
        int result = definition != null ? definition.hashCode() : 0;
        result = 31 * result + Objects.hashCode(getPropertyValue(this));
        return result;
    }

	public static Object getRequiredPropertyValue(Property[] properties, String name) {
		// Returns null when no property has the name, because getPropertyValue maps a missing
		// property to null.
		return getPropertyValue(getProperty(properties, name));
	}

	public static Object getPropertyValue(Property property) {
		if (property != null) {
			// For a FILE-type definition the string value is ignored and the file is returned;
			// otherwise the string is returned. The definition must be non-null.
			if (property.getDefinition().getType() == PropertyType.FILE) {
				return property.getFileBinary();
			} else {
				return property.getStringValue();
			}
		}
		return null;
	}

	public static Property getProperty(Property[] properties, String name) {
		// properties, and each scanned element's definition and name, must be non-null; the first
		// property whose definition name equals name wins.
		for (Property property : properties) {
			PropertyDefinition definition = property.getDefinition();
			if (definition.getName().equals(name)){
				return property;
			}
		}
		return null;
	}

	public static Object getDefaultPropertyValue(Property[] properties, PropertyDefinition[] definitions, String name) {
		Property property = getProperty(properties, name);
		// The definition default is used only when no property has the name; a present property
		// with a null value yields null, not the default.
		if (property != null) {
			return getPropertyValue(property);
		}
		return PropertyDefinition.getDefaultValue(definitions, name);
	}


	@Override
	public String toString() {
		String TAB = "    ";

		String retValue = "";

		retValue = "Property ( "
				+ super.toString() + TAB
				+ "id = " + this.getId() + TAB
				+ "definition = " + this.definition + TAB
				+ "stringValue = " + this.stringValue + TAB
				+ "fileBinary = " + this.fileBinary + TAB
				+ " )";

		return retValue;
	}

	public static Property[] createPropertiesForDefinitions(PropertyDefinition... definitions){
		// Creates one property per definition, in the same order, each from createValidProperty.
		ArrayList<Property> properties = new ArrayList<Property>(definitions.length);
		for (PropertyDefinition definition : definitions) {
			properties.add(definition.createValidProperty());
		}
		return CollectionHelper.collectionToArray(properties, new Property[0]);
	}

	public static PropertyDefinition[] getPropertyDefinitionsOfProperties(Property[] properties){
		if (properties == null) {
			return new PropertyDefinition[0];
		}
		// Definitions land at the same indexes as their properties; a null array yields a new
		// empty array.
		PropertyDefinition[] definitions = new PropertyDefinition[properties.length];
		int i = 0;
		for (Property property : properties) {
			definitions[i++] = property.getDefinition();
		}
		return definitions;
	}

}
