// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One class of the schema seen by a migration. Field changes are recorded here (name -> type and
 * attributes) and do not change storage; transform() runs over the stored objects of the class.
 */
public class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    /** A recorded field: its type (a Class, or the linked class's name) and attributes. */
    static final class FieldDef {
        final Object type;
        final Set<FieldAttribute> attributes = EnumSet.noneOf(FieldAttribute.class);

        FieldDef(Object type, FieldAttribute... attributes) {
            this.type = type;
            this.attributes.addAll(Arrays.asList(attributes));
        }
    }

    private final RealmSchema schema;
    String className;
    private final Map<String, FieldDef> fields = new LinkedHashMap<>();
    private String primaryKey;

    RealmObjectSchema(RealmSchema schema, String className) {
        this.schema = schema;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public RealmObjectSchema setClassName(String className) {
        schema.rename(this.className, className);
        return this;
    }

    /**
     * A field of the same name is replaced here, where Realm throws IllegalArgumentException.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        FieldDef def = new FieldDef(fieldType, attributes);
        fields.put(fieldName, def);
        if (def.attributes.contains(FieldAttribute.PRIMARY_KEY)) primaryKey = fieldName;
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, new FieldDef(objectSchema.getClassName()));
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, new FieldDef("List<" + objectSchema.getClassName() + ">"));
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        fields.put(fieldName, new FieldDef("List<" + primitiveType.getSimpleName() + ">"));
        return this;
    }

    /**
     * A missing field is ignored here; Realm throws for it.
     */
    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        if (fieldName.equals(primaryKey)) primaryKey = null;
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        FieldDef def = fields.remove(currentFieldName);
        if (def != null) fields.put(newFieldName, def);
        if (currentFieldName.equals(primaryKey)) primaryKey = newFieldName;
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    private FieldDef def(String fieldName) {
        // Reading an attribute of an unknown field adds that field with type Object, so it then
        // shows in getFieldNames; Realm throws instead.
        return fields.computeIfAbsent(fieldName, n -> new FieldDef(Object.class));
    }

    private RealmObjectSchema attribute(String fieldName, FieldAttribute attribute, boolean on) {
        if (on) def(fieldName).attributes.add(attribute);
        else def(fieldName).attributes.remove(attribute);
        return this;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        return attribute(fieldName, FieldAttribute.INDEXED, true);
    }

    public boolean hasIndex(String fieldName) {
        return def(fieldName).attributes.contains(FieldAttribute.INDEXED);
    }

    public RealmObjectSchema removeIndex(String fieldName) {
        return attribute(fieldName, FieldAttribute.INDEXED, false);
    }

    /**
     * Any existing primary key is replaced here, where Realm throws IllegalStateException when one
     * is already defined.
     */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        removePrimaryKey();
        primaryKey = fieldName;
        return attribute(fieldName, FieldAttribute.PRIMARY_KEY, true);
    }

    public RealmObjectSchema removePrimaryKey() {
        if (primaryKey != null) attribute(primaryKey, FieldAttribute.PRIMARY_KEY, false);
        primaryKey = null;
        return this;
    }

    public boolean hasPrimaryKey() {
        return primaryKey != null;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        return attribute(fieldName, FieldAttribute.REQUIRED, required);
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return attribute(fieldName, FieldAttribute.REQUIRED, !nullable);
    }

    public boolean isRequired(String fieldName) {
        return def(fieldName).attributes.contains(FieldAttribute.REQUIRED);
    }

    public boolean isNullable(String fieldName) {
        return !isRequired(fieldName);
    }

    public boolean isPrimaryKey(String fieldName) {
        return fieldName.equals(primaryKey);
    }

    /** Calls function for each stored object of this class (none when the store holds no such class). */
    public RealmObjectSchema transform(Function function) {
        Class<?> type = schema.store().classNamed(className);
        if (type != null) {
            for (Object obj : schema.store().all(type)) function.apply(new DynamicRealmObject(className, obj));
        }
        return this;
    }
}
