// Stand-in ORM query engine: flattens stored objects to rows, follows property paths, filters, orders and selects.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	/** Select result: aliases and one value array per row. */
	public static class Result {
		public final List<String> names = new ArrayList<>();
		public final List<Object[]> rows = new ArrayList<>();
	}

	private Query() {
	}

	/** A flattened row: the header and the current row of each needed entry. */
	private static class Ctx {
		final DynamicObject header;
		final Map<String, DynamicObject> rows = new HashMap<>();

		Ctx(DynamicObject header) {
			this.header = header;
		}
	}

	public static Result select(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
		MainEntityType type = Meta.get(entityName);
		List<String[]> items = new ArrayList<>();
		for (String item : splitTop(selectFields == null ? "id" : selectFields)) {
			items.add(parseItem(item));
		}
		List<String> paths = new ArrayList<>();
		for (String[] item : items) {
			if (!isConstant(item[0])) {
				paths.add(item[0]);
			}
		}
		collectPaths(filters, paths);
		List<String[]> orders = parseOrder(orderBy);
		for (String[] order : orders) {
			paths.add(order[0]);
		}
		List<Ctx> ctxs = rows(type, paths, filters);
		if (!orders.isEmpty()) {
			ctxs.sort((a, b) -> {
				for (String[] order : orders) {
					int c = compare(resolve(type, a, order[0]), resolve(type, b, order[0]));
					if (c != 0) {
						return order[1] != null ? -c : c;
					}
				}
				return 0;
			});
		}
		Result result = new Result();
		for (String[] item : items) {
			result.names.add(item[1]);
		}
		for (Ctx ctx : ctxs) {
			if (top > 0 && result.rows.size() >= top) {
				break;
			}
			Object[] row = new Object[items.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = isConstant(items.get(i)[0]) ? constant(items.get(i)[0]) : resolve(type, ctx, items.get(i)[0]);
			}
			result.rows.add(row);
		}
		return result;
	}

	/** Ids of the objects that have a header or entry row matching the filters. */
	public static List<Object> ids(String entityName, QFilter[] filters) {
		MainEntityType type = Meta.get(entityName);
		List<String> paths = new ArrayList<>();
		collectPaths(filters, paths);
		Set<Object> ids = new LinkedHashSet<>();
		for (Ctx ctx : rows(type, paths, filters)) {
			ids.add(ctx.header.getPkValue());
		}
		return new ArrayList<>(ids);
	}

	private static List<Ctx> rows(MainEntityType type, List<String> paths, QFilter[] filters) {
		List<String> entries = neededEntries(type, paths);
		List<Ctx> ctxs = new ArrayList<>();
		for (Object id : Store.ids(type)) {
			ctxs.add(new Ctx(Store.load(type, id)));
		}
		for (String entry : entries) {
			String parent = parentEntry(type, entry);
			List<Ctx> next = new ArrayList<>();
			for (Ctx ctx : ctxs) {
				DynamicObject owner = parent == null ? ctx.header : ctx.rows.get(parent);
				DynamicObjectCollection rows = owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entry);
				if (rows.isEmpty()) {
					next.add(ctx);
				}
				for (DynamicObject row : rows) {
					Ctx copy = new Ctx(ctx.header);
					copy.rows.putAll(ctx.rows);
					copy.rows.put(entry, row);
					next.add(copy);
				}
			}
			ctxs = next;
		}
		List<Ctx> matched = new ArrayList<>();
		for (Ctx ctx : ctxs) {
			if (matches(type, ctx, filters)) {
				matched.add(ctx);
			}
		}
		return matched;
	}

	private static List<String> neededEntries(MainEntityType type, List<String> paths) {
		List<String> entries = new ArrayList<>();
		for (String path : paths) {
			String entry = entryOf(type, path);
			List<String> chain = new ArrayList<>();
			for (String e = entry; e != null; e = parentEntry(type, e)) {
				chain.add(0, e);
			}
			for (String e : chain) {
				if (!entries.contains(e)) {
					entries.add(e);
				}
			}
		}
		return entries;
	}

	/** The deepest entry a path goes through, or null for a header path. */
	private static String entryOf(MainEntityType type, String path) {
		String[] segs = path.trim().split("\\.");
		EntityType current = type;
		String entry = null;
		for (int i = 0; i < segs.length; i++) {
			IDataEntityProperty p = current.getProperty(segs[i]);
			if (p == null && current == type) {
				EntryType owner = ownerOf(type, segs[i]);
				if (owner == null) {
					return entry;
				}
				entry = owner.getName();
				p = type.getAllEntities().containsKey(segs[i]) ? null : owner.getProperty(segs[i]);
				current = owner;
				if (p == null) {
					continue;
				}
			}
			if (p instanceof EntryProp) {
				entry = p.getName();
				current = ((EntryProp) p).getDynamicCollectionItemPropertyType();
			} else {
				return entry;
			}
		}
		return entry;
	}

	/** The entry named so, or the entry that has a field of that name. */
	private static EntryType ownerOf(MainEntityType type, String name) {
		EntryType entry = (EntryType) type.getAllEntities().get(name);
		if (entry != null) {
			return entry;
		}
		for (EntityType e : type.getAllEntities().values()) {
			if (e.getProperty(name) != null && !"id".equalsIgnoreCase(name) && !"seq".equalsIgnoreCase(name)) {
				return (EntryType) e;
			}
		}
		return null;
	}

	private static String parentEntry(MainEntityType type, String entry) {
		for (EntityType e : type.getAllEntities().values()) {
			if (e.getProperty(entry) instanceof EntryProp) {
				return e.getName();
			}
		}
		return null;
	}

	private static Object resolve(MainEntityType type, Ctx ctx, String path) {
		String p = path.trim();
		if (isConstant(p)) {
			return constant(p);
		}
		String[] segs = p.split("\\.");
		DynamicObject obj = ctx.header;
		for (int i = 0; i < segs.length; i++) {
			String seg = segs[i];
			DynamicProperty prop = obj.getDataEntityType().getProperty(seg);
			if (prop == null && obj == ctx.header) {
				EntryType owner = ownerOf(type, seg);
				if (owner == null) {
					throw new IllegalArgumentException("no field " + path + " in " + type.getName());
				}
				obj = ctx.rows.get(owner.getName());
				if (obj == null) {
					return null;
				}
				if (owner.getName().equalsIgnoreCase(seg)) {
					if (i == segs.length - 1) {
						return obj.getPkValue();
					}
					continue;
				}
				prop = obj.getDataEntityType().getProperty(seg);
			}
			if (prop == null) {
				throw new IllegalArgumentException("no field " + path + " in " + type.getName());
			}
			boolean last = i == segs.length - 1;
			switch (prop.getKind()) {
			case "entry":
				obj = ctx.rows.get(prop.getName());
				if (obj == null) {
					return null;
				}
				if (last) {
					return obj.getPkValue();
				}
				break;
			case "basedata":
				if (last) {
					return obj.get(prop.getName() + "_id");
				}
				obj = obj.getDynamicObject(prop.getName());
				if (obj == null) {
					return null;
				}
				break;
			case "mulbasedata":
				DynamicObjectCollection items = obj.getDynamicObjectCollection(prop.getName());
				List<Object> ids = new ArrayList<>();
				for (DynamicObject item : items) {
					ids.add(item.get("fbasedataid_id"));
				}
				return ids;
			default:
				Object value = obj.get(prop.getName());
				return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
			}
		}
		return null;
	}

	private static boolean matches(MainEntityType type, Ctx ctx, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !test(type, ctx, f)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean test(MainEntityType type, Ctx ctx, QFilter f) {
		boolean result = compare(resolve(type, ctx, f.getProperty()), f.getCP(), f.getValue());
		for (QFilter.QFilterNest nest : f.getNests(false)) {
			boolean other = test(type, ctx, nest.getFilter());
			result = "or".equals(nest.getOp()) ? result || other : result && other;
		}
		return result;
	}

	/** One compare as the platform's SQL means it; a list value (mulbasedata) matches when any item does. */
	public static boolean compare(Object left, String cp, Object right) {
		if (left instanceof List && !"is null".equals(cp) && !"is not null".equals(cp)) {
			for (Object item : (List<?>) left) {
				if (compare(item, cp, right)) {
					return true;
				}
			}
			return cp.startsWith("not") || cp.startsWith("!") || cp.equals("<>") ? ((List<?>) left).isEmpty() : false;
		}
		// Unlike SQL, where a comparison with NULL is never true, here a null equals a null and
		// differs from every value, because compare(Object, Object) orders null below everything;
		// so "=" and "!=" also match null fields.
		switch (cp) {
		case "=":
			return compare(left, right) == 0;
		case "!=":
		case "<>":
			return compare(left, right) != 0;
		case ">":
			return compare(left, right) > 0;
		case ">=":
			return compare(left, right) >= 0;
		case "<":
			return compare(left, right) < 0;
		case "<=":
			return compare(left, right) <= 0;
		case "in":
		case "not in":
			boolean found = false;
			for (Object item : values(right)) {
				found |= compare(left, item) == 0;
			}
			return "in".equals(cp) == found;
		case "like":
		case "not like":
			String regex = String.valueOf(right).replace("\\", "\\\\").replace(".", "\\.").replace("%", ".*").replace("_", ".");
			return "like".equals(cp) == (left != null && String.valueOf(left).matches("(?s)" + regex));
		// Empty or blank text also counts as null here, whereas standard SQL's IS NULL holds only
		// for NULL itself.
		case "is null":
			return left == null || "".equals(left.toString().trim());
		case "is not null":
			return left != null && !"".equals(left.toString().trim());
		default:
			throw new IllegalArgumentException("compare " + cp + " not supported");
		}
	}

	private static Collection<?> values(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value != null && value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
				list.add(java.lang.reflect.Array.get(value, i));
			}
			return list;
		}
		return java.util.Collections.singletonList(value);
	}

	/** Orders values of mixed kinds: numbers by value, booleans and '1'/'0', dates, text; null first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		a = Store.toDb(a);
		b = Store.toDb(b);
		if (a == null || b == null) {
			return a == null && b == null ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = decimal(a);
			BigDecimal y = decimal(b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
		}
		if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().trim().compareTo(b.toString().trim());
	}

	private static BigDecimal decimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static void collectPaths(QFilter[] filters, List<String> paths) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					if (!isConstant(f.getProperty())) {
						paths.add(f.getProperty());
					}
					for (QFilter.QFilterNest nest : f.getNests(false)) {
						collectPaths(new QFilter[] { nest.getFilter() }, paths);
					}
				}
			}
		}
	}

	private static boolean isConstant(String expr) {
		String e = expr.trim();
		return NUMBER.matcher(e).matches() || e.startsWith("'") || "null".equalsIgnoreCase(e);
	}

	private static Object constant(String expr) {
		String e = expr.trim();
		if ("null".equalsIgnoreCase(e)) {
			return null;
		}
		if (e.startsWith("'")) {
			return e.substring(1, e.length() - 1);
		}
		return e.contains(".") ? (Object) new BigDecimal(e) : (Object) Integer.valueOf(e);
	}

	/** Splits at commas outside brackets and quotes. */
	public static List<String> splitTop(String text) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				parts.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		if (!text.substring(start).trim().isEmpty()) {
			parts.add(text.substring(start).trim());
		}
		return parts;
	}

	/** "expr as alias", "expr alias" or "expr": {expr, alias}. */
	public static String[] parseItem(String item) {
		String[] tokens = item.trim().split("\\s+");
		if (tokens.length >= 3 && "as".equalsIgnoreCase(tokens[tokens.length - 2])) {
			return new String[] { item.trim().substring(0, item.trim().toLowerCase().lastIndexOf(" as ")).trim(), tokens[tokens.length - 1] };
		}
		if (tokens.length == 2) {
			return new String[] { tokens[0], tokens[1] };
		}
		return new String[] { item.trim(), item.trim() };
	}

	/** "a asc, b desc": {field, null for ascending or "desc"}. */
	private static List<String[]> parseOrder(String orderBy) {
		List<String[]> orders = new ArrayList<>();
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			for (String part : splitTop(orderBy)) {
				String[] tokens = part.trim().split("\\s+");
				orders.add(new String[] { tokens[0], tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]) ? "desc" : null });
			}
		}
		return orders;
	}

	/** Query rows as plain objects whose properties are the aliases. */
	public static DynamicObjectCollection toObjects(Result result) {
		kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("queryrow");
		Map<String, Integer> seen = new LinkedHashMap<>();
		for (String name : result.names) {
			if (seen.put(name.toLowerCase(), seen.size()) == null) {
				rowType.registerSimpleProperty(new DynamicProperty(name, "query"));
			}
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
		for (Object[] values : result.rows) {
			DynamicObject row = new DynamicObject(rowType);
			for (int i = 0; i < values.length; i++) {
				row.set(result.names.get(i), values[i]);
			}
			rows.add(row);
		}
		return rows;
	}
}
