// Stand-in metadata reader: builds entity types from the metadata/<entity>.json files on the class path.
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

/**
 * A metadata file is {"type":"bill|basedata|main","caption":"shown name","id":"design id","parent":"entity it inherits fields and entries from","app":"im","mainorg":"org","operations":[{"key","name":{"zh_CN"},"opbiz":["json"]}],"billtypepara":"x_param","table":"t_x","fields":{...},"entries":{"name":{"table":...,
 * "fields":{...},"entries":{...}}}}. A field is "kind[:ref] [column] [@sidetable] [required] [nocopy]": kind is text, int, long,
 * decimal[:scale], boolean, date, combo, billstatus, basedata:entity, itemclass:typefield (base data whose entity is the
 * value of typefield in the same row), flex:entity, mulbasedata:entity or mulang. The column
 * defaults to f&lt;field&gt; (f&lt;field&gt;id for base data); a mulbasedata field's column names its own table.
 */
public final class Meta {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, String> APPS = new ConcurrentHashMap<>();

	private Meta() {
	}

	public static MainEntityType get(String entityName) {
		MainEntityType type = TYPES.get(entityName);
		if (type == null) {
			JSONObject def = inherited(entityName);
			if (def == null) {
				throw new IllegalArgumentException("no metadata for entity " + entityName);
			}
			String kind = def.getString("type");
			type = "bill".equals(kind) ? new BillEntityType(entityName)
					: "basedata".equals(kind) ? new BasedataEntityType(entityName) : new MainEntityType(entityName);
			build(type, type, def, "fid", null);
			if (type instanceof BillEntityType) {
				((BillEntityType) type).setBillTypePara(def.getString("billtypepara"));
			}
			type.setMainOrg(def.getString("mainorg"));
			type.setCaption(def.getString("caption"));
			if (def.getString("app") != null) {
				APPS.put(entityName, def.getString("app"));
			}
			TYPES.put(entityName, type);
		}
		return type;
	}

	/** The entity's operations: the file's "operations" list, empty if none. */
	public static com.alibaba.fastjson.JSONArray operations(String entityName) {
		JSONObject def = read(entityName);
		com.alibaba.fastjson.JSONArray ops = def == null ? null : def.getJSONArray("operations");
		return ops == null ? new com.alibaba.fastjson.JSONArray() : ops;
	}

	/** The number of the app the entity belongs to (the file's "app"), or null. */
	public static String appOf(String entityName) {
		get(entityName);
		return APPS.get(entityName);
	}

	/** The entity's design-metadata id: the file's "id", else the entity number. */
	public static String metaId(String entityName) {
		JSONObject def = read(entityName);
		return def != null && def.getString("id") != null ? def.getString("id") : entityName;
	}

	/** The number of the entity this one inherits from (the file's "parent"), or null. */
	public static String parentOf(String entityName) {
		JSONObject def = read(entityName);
		return def == null ? null : def.getString("parent");
	}

	public static boolean exists(String entityName) {
		return TYPES.containsKey(entityName) || Meta.class.getClassLoader().getResource(path(entityName)) != null;
	}

	private static String path(String entityName) {
		return "metadata/" + entityName + ".json";
	}

	private static JSONObject read(String entityName) {
		try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path(entityName))) {
			if (in == null) {
				return null;
			}
			byte[] buffer = new byte[4096];
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The file with the fields and entries of the entity it inherits from ("parent") merged in; an inherited entry
	 * keeps its fields under a table of the entity's own, "&lt;table&gt;&lt;entry&gt;" unless the file names one.
	 */
	private static JSONObject inherited(String entityName) {
		JSONObject def = read(entityName);
		if (def == null || def.getString("parent") == null) {
			return def;
		}
		JSONObject parent = inherited(def.getString("parent"));
		String table = def.getString("table") != null ? def.getString("table") : "t_" + entityName;
		JSONObject fields = new JSONObject(true);
		fields.putAll(parent.getJSONObject("fields") == null ? new JSONObject() : parent.getJSONObject("fields"));
		fields.putAll(def.getJSONObject("fields") == null ? new JSONObject() : def.getJSONObject("fields"));
		JSONObject entries = new JSONObject(true);
		JSONObject own = def.getJSONObject("entries") == null ? new JSONObject() : def.getJSONObject("entries");
		JSONObject inheritedEntries = parent.getJSONObject("entries") == null ? new JSONObject() : parent.getJSONObject("entries");
		for (String name : inheritedEntries.keySet()) {
			JSONObject entry = new JSONObject(true);
			JSONObject mine = own.getJSONObject(name) == null ? new JSONObject() : own.getJSONObject(name);
			entry.put("table", mine.getString("table") != null ? mine.getString("table") : table + name);
			JSONObject entryFields = new JSONObject(true);
			entryFields.putAll(inheritedEntries.getJSONObject(name).getJSONObject("fields"));
			entryFields.putAll(mine.getJSONObject("fields") == null ? new JSONObject() : mine.getJSONObject("fields"));
			entry.put("fields", entryFields);
			if (mine.getJSONObject("entries") != null) {
				entry.put("entries", mine.getJSONObject("entries"));
			}
			entries.put(name, entry);
		}
		for (String name : own.keySet()) {
			entries.putIfAbsent(name, own.getJSONObject(name));
		}
		JSONObject merged = new JSONObject(true);
		merged.putAll(def);
		merged.put("table", table);
		merged.put("fields", fields);
		merged.put("entries", entries);
		return merged;
	}

	private static void build(MainEntityType main, EntityType type, JSONObject def, String pkColumn, String parentColumn) {
		type.setAlias(def.getString("table") != null ? def.getString("table") : "t_" + type.getName());
		type.setPkColumn(pkColumn);
		type.setParentColumn(parentColumn);
		DynamicProperty id = new LongProp();
		id.setName("id");
		id.setKind("long");
		id.setAlias(pkColumn);
		type.registerSimpleProperty(id);
		if (parentColumn != null) {
			DynamicProperty seq = new IntegerProp();
			seq.setName("seq");
			seq.setKind("int");
			seq.setAlias("fseq");
			type.registerSimpleProperty(seq);
		}
		JSONObject fields = def.getJSONObject("fields");
		if (fields != null) {
			for (String name : fields.keySet()) {
				type.registerSimpleProperty(field(name, fields.getString(name)));
			}
		}
		JSONObject entries = def.getJSONObject("entries");
		if (entries != null) {
			for (String name : entries.keySet()) {
				EntryType entryType = entries.getJSONObject(name).getBooleanValue("link") ? new kd.bos.entity.LinkEntryType(name)
						: new EntryType(name);
				boolean sub = parentColumn != null;
				build(main, entryType, entries.getJSONObject(name), sub ? "fdetailid" : "fentryid", pkColumn);
				EntryProp prop = sub ? new SubEntryProp() : new EntryProp();
				prop.setName(name);
				prop.setKind("entry");
				prop.setItemType(entryType);
				entryType.setParent(type);
				type.registerSimpleProperty(prop);
				main.getAllEntities().put(name, entryType);
			}
		}
	}

	private static DynamicProperty field(String name, String spec) {
		String[] tokens = spec.trim().split("\\s+");
		String[] kindRef = tokens[0].split(":");
		String kind = kindRef[0];
		DynamicProperty prop;
		String column = "f" + name;
		switch (kind) {
		case "int":
			prop = new IntegerProp();
			break;
		case "long":
			prop = new LongProp();
			break;
		case "decimal":
			DecimalProp decimal = new DecimalProp();
			if (kindRef.length > 1) {
				decimal.setScale(Integer.parseInt(kindRef[1]));
			}
			prop = decimal;
			break;
		case "boolean":
			prop = new BooleanProp();
			break;
		case "date":
			prop = new DateTimeProp();
			break;
		case "combo":
			prop = new ComboProp();
			break;
		case "billstatus":
			prop = new BillStatusProp();
			break;
		case "basedata":
			BasedataProp basedata = new BasedataProp();
			basedata.setBaseEntityId(kindRef[1]);
			prop = basedata;
			column = "f" + name + "id";
			break;
		case "itemclass":
			kd.bos.entity.property.ItemClassProp itemClass = new kd.bos.entity.property.ItemClassProp();
			itemClass.setTypePropName(kindRef[1]);
			prop = itemClass;
			column = "f" + name + "id";
			kind = "basedata";
			break;
		case "flex":
			kd.bos.entity.property.FlexProp flex = new kd.bos.entity.property.FlexProp();
			flex.setBaseEntityId(kindRef[1]);
			prop = flex;
			column = "f" + name + "id";
			kind = "basedata";
			break;
		case "mulbasedata":
			MulBasedataProp mul = new MulBasedataProp();
			mul.setBaseEntityId(kindRef[1]);
			prop = mul;
			column = null;
			break;
		case "mulang":
			prop = new MuliLangTextProp();
			break;
		case "text":
			prop = new TextProp();
			break;
		default:
			throw new IllegalArgumentException("unknown field kind " + spec);
		}
		prop.setName(name);
		prop.setKind(kind);
		for (int i = 1; i < tokens.length; i++) {
			if ("required".equals(tokens[i]) && prop instanceof kd.bos.entity.property.FieldProp) {
				((kd.bos.entity.property.FieldProp) prop).setMustInput(true);
			} else if ("nocopy".equals(tokens[i]) && prop instanceof kd.bos.entity.property.FieldProp) {
				((kd.bos.entity.property.FieldProp) prop).setCopyable(false);
			} else if (tokens[i].startsWith("@")) {
				prop.setTableName(tokens[i].substring(1));
			} else {
				column = tokens[i];
			}
		}
		if ("mulbasedata".equals(kind)) {
			prop.setTableName(column);
		} else {
			prop.setAlias(column);
		}
		return prop;
	}

	/** The row type of a mulbasedata field: its reference in "fbasedataid". */
	public static EntityType multiType(EntityType owner, String field, String refEntity) {
		EntityType type = new EntityType(owner.getName() + "." + field);
		BasedataProp ref = new BasedataProp();
		ref.setName("fbasedataid");
		ref.setKind("basedata");
		ref.setBaseEntityId(refEntity);
		ref.setAlias("fbasedataid");
		type.registerSimpleProperty(ref);
		return type;
	}

	/** Names of every entity that has a metadata file on the class path. */
	public static TreeSet<String> allNames() {
		TreeSet<String> names = new TreeSet<>();
		try {
			Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						String n = e.nextElement().getName();
						if (n.startsWith("metadata/") && n.endsWith(".json")) {
							names.add(n.substring(9, n.length() - 5));
						}
					}
				} else {
					String[] files = new File(url.toURI()).list();
					for (String n : files == null ? new String[0] : files) {
						if (n.endsWith(".json")) {
							names.add(n.substring(0, n.length() - 5));
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return names;
	}
}
