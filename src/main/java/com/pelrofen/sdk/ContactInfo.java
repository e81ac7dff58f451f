/*
 * Holds the fields of one business card as a list of ContactItem objects, built from one of three
 * sources: the native engine's recognition result, vCard text fed to Builder, or the JSON that
 * toJSONObject writes. Every item stores a type code, a subtype, an array of values and an
 * optional position. The subclasses only give the value slots names. ContactItem.create maps type
 * codes back to subclasses, so a round trip through toJSONObject and the JSON constructor keeps
 * the item classes. The person id only ever comes from JSON, and the feature bytes only from an
 * engine result.
 */
package com.pelrofen.sdk;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Base64;

import com.pelrofen.nativelib.BCREngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The contact fields of a card: from the engine's result, a vCard text or the cloud's JSON.
 */
public class ContactInfo {
	public ArrayList<ContactItem> items = new ArrayList<ContactItem>();
	private String personId;
	private byte[] feature;

	/**
	 * Used only by Builder: the object starts with no items, no person id and no feature.
	 */
	private ContactInfo() {
	}

	/**
	 * @param r the engine's result; its items may be null (failed recognition)
	 */
	public ContactInfo(BCREngine.Result r) {
		// The feature is taken before the null check, so a failed recognition still keeps its
		// feature bytes while items stays empty.
		feature = r.feature;
		if (r.items == null) {
			return;
		}
		for (BCREngine.ResultItem ri : r.items) {
			// Null content becomes "" and all content is trimmed, so the items never hold null
			// text.
			String v = ri.Content == null ? "" : ri.Content.trim();
			// A missing extraData becomes an empty array, so part() below yields "" for every
			// address part.
			String[] ex = ri.extraData == null ? new String[0] : ri.extraData;
			switch (ri.AttrbStyle) {
				case BCREngine.AttrbStyle_NAME:
					items.add(new NameItem(v, ri.Rect));
					break;
				case BCREngine.AttrbStyle_EMAIL:
					items.add(new EmailItem(Email.TYPE_WORK, ri.Rect, v));
					break;
				// The offset from AttrbStyle_WORKTEL indexes the Phone type array, so these four
				// styles must be consecutive in this order; a style at offset 2 gets
				// TYPE_FAX_WORK.
				case BCREngine.AttrbStyle_WORKTEL:
				case BCREngine.AttrbStyle_HOMETEL:
				case BCREngine.AttrbStyle_FAX:
				case BCREngine.AttrbStyle_MOBILE:
					// ContactsContract.CommonDataKinds.Phone: 3 work, 1 home, 4 fax (work), 2 mobile
					items.add(new PhoneItem(new int[]{Phone.TYPE_WORK, Phone.TYPE_HOME, Phone.TYPE_FAX_WORK, Phone.TYPE_MOBILE}[ri.AttrbStyle - BCREngine.AttrbStyle_WORKTEL], ri.Rect, v));
					break;
				// Company, department and title each become a separate CompanyItem with the other
				// two slots empty, so one card can yield up to three CompanyItems, each with only
				// its matching position field set.
				case BCREngine.AttrbStyle_COMPANY:
					items.add(new CompanyItem(ri.Rect, v, "", ""));
					break;
				case BCREngine.AttrbStyle_DEPARTMENT:
					items.add(new CompanyItem(ri.Rect, "", v, ""));
					break;
				case BCREngine.AttrbStyle_JOBTITLE:
					items.add(new CompanyItem(ri.Rect, "", "", v));
					break;
				// The whole address text goes into slot 0, followed by the engine's parts; part()
				// fills "" when extraData has fewer than five entries or a null entry.
				case BCREngine.AttrbStyle_ADDRESS:
					// extraData: country, province, city, street, postcode
					items.add(new AddressItem(ri.Rect, v, part(ex, 0), part(ex, 1), part(ex, 2), part(ex, 3), part(ex, 4)));
					break;
				// A postcode found on its own becomes an address whose only non-empty slot is the
				// postcode.
				case BCREngine.AttrbStyle_POSTCODE:
					items.add(new AddressItem(ri.Rect, "", "", "", "", "", v));
					break;
				case BCREngine.AttrbStyle_WEB:
					items.add(new WebItem(ri.Rect, v));
					break;
				case BCREngine.AttrbStyle_OTHERNAME:
					items.add(new NickNameItem(ri.Rect, v));
					break;
				// All other styles are dropped.
				default:
					break;
			}
		}
	}

	/**
	 * From the JSON written by toJSONObject.
	 */
	public ContactInfo(JSONObject vcf_info) throws JSONException {
		// When person_id is absent, personId stays null and toJSONObject then leaves it out.
		personId = vcf_info.has("person_id") ? vcf_info.getString("person_id") : null;
		// A missing "items" array gives no items, but each entry must carry "type" and "values":
		// getInt and getJSONArray throw and fail the whole constructor without them.
		JSONArray list = vcf_info.optJSONArray("items");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			JSONArray vs = o.getJSONArray("values");
			// "pos" is optional; when it is absent, itemPosition stays null, matching
			// toJSONObject, which skips null positions.
			JSONArray ps = o.optJSONArray("pos");
			String[] values = new String[vs.length()];
			for (int j = 0; j < values.length; j++) {
				values[j] = vs.getString(j);
			}
			int[] pos = null;
			if (ps != null) {
				pos = new int[ps.length()];
				for (int j = 0; j < pos.length; j++) {
					pos[j] = ps.getInt(j);
				}
			}
			// optInt gives a subtype of 0 when sub_type is absent.
			items.add(ContactItem.create(o.getInt("type"), o.optInt("sub_type"), pos, values));
		}
	}

	/**
	 * Writes the shape the JSON constructor reads: type, sub_type, values in slot order, and pos
	 * only when present. NameItem.fullNamePos and the CompanyItem position fields are not written;
	 * their constructors rebuild them from pos when the JSON is read back.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		if (personId != null) {
			json.put("person_id", personId);
		}
		JSONArray list = new JSONArray();
		for (ContactItem item : items) {
			JSONObject o = new JSONObject();
			o.put("type", item.type);
			o.put("sub_type", item.subType);
			o.put("values", new JSONArray(Arrays.asList(item.values)));
			if (item.itemPosition != null) {
				JSONArray pos = new JSONArray();
				for (int p : item.itemPosition) {
					pos.put(p);
				}
				o.put("pos", pos);
			}
			list.put(o);
		}
		json.put("items", list);
		return json;
	}

	public String getPersonId() {
		return personId;
	}

	/**
	 * Both null and zero-length features count as none; getFeatureBase64 encodes feature without
	 * this check.
	 */
	public boolean hasFeature() {
		return feature != null && feature.length > 0;
	}

	public String getFeatureBase64() {
		// NO_WRAP keeps the Base64 text on one line.
		return Base64.encodeToString(feature, Base64.NO_WRAP);
	}

	/**
	 * Out-of-range or null entries read as "".
	 */
	private static String part(String[] parts, int i) {
		return i < parts.length && parts[i] != null ? parts[i] : "";
	}

	/**
	 * One field of a card. type: 1 name, 2 email, 3 phone, 4 company, 5 address, 6 web,
	 * 11 nickname; values in the order of the subclass's getters.
	 */
	public static class ContactItem {
		public int type;
		public int[] itemPosition;
		int subType;
		String[] values;

		/**
		 * Stores the values array itself; the subclass getters read fixed slots of it through
		 * get().
		 */
		ContactItem(int type, int subType, int[] position, String... values) {
			this.type = type;
			this.subType = subType;
			this.itemPosition = position;
			this.values = values;
		}

		/**
		 * Unknown type codes keep a plain ContactItem, so they still survive a JSON round trip.
		 */
		static ContactItem create(int type, int subType, int[] pos, String[] values) {
			switch (type) {
				case 1:
					return new NameItem(pos, values);
				case 2:
					return new EmailItem(subType, pos, values);
				case 3:
					return new PhoneItem(subType, pos, values);
				case 4:
					return new CompanyItem(pos, values);
				case 5:
					return new AddressItem(pos, values);
				case 6:
					return new WebItem(pos, values);
				case 11:
					return new NickNameItem(pos, values);
				default:
					return new ContactItem(type, subType, pos, values);
			}
		}

		/**
		 * A missing or null slot reads as "". For example, a CompanyItem read from JSON with one
		 * value returns "" for the department and the title.
		 */
		String get(int i) {
			return i < values.length && values[i] != null ? values[i] : "";
		}

		public String getValue() {
			return get(0);
		}

		public int getSubType() {
			return subType;
		}
	}

	/**
	 * values: full name, first, middle, last.
	 */
	public static class NameItem extends ContactItem {
		/**
		 * The same array as itemPosition.
		 */
		public int[] fullNamePos;

		NameItem(int[] position, String... values) {
			super(1, 0, position, values);
			fullNamePos = position;
		}

		/**
		 * Splits the full name: first word, middle words, last word; a CJK name without spaces is
		 * family name (first character) and given name.
		 */
		NameItem(String full, int[] position) {
			this(position, split(full));
		}

		/**
		 * Examples: "Ann Marie Lee Smith" gives first "Ann", middle "Marie Lee", last "Smith". A
		 * single-word name of three ideographic characters puts the last two characters in slot 1
		 * and the first character in slot 3. A single non-CJK word fills only full and first. An
		 * empty string gives all slots empty. The input is already trimmed by both callers, so
		 * split yields no empty leading word.
		 */
		private static String[] split(String full) {
			String[] w = full.isEmpty() ? new String[0] : full.split("\\s+");
			if (w.length == 1 && full.length() > 1 && Character.isIdeographic(full.codePointAt(0))) {
				return new String[]{full, full.substring(1), "", full.substring(0, 1)};
			}
			if (w.length < 2) {
				return new String[]{full, full, "", ""};
			}
			StringBuilder middle = new StringBuilder();
			for (int i = 1; i < w.length - 1; i++) {
				middle.append(middle.length() > 0 ? " " : "").append(w[i]);
			}
			return new String[]{full, w[0], middle.toString(), w[w.length - 1]};
		}

		public String getFirstName() {
			return get(1);
		}

		public String getMiddleName() {
			return get(2);
		}

		public String getLastName() {
			return get(3);
		}
	}

	public static class EmailItem extends ContactItem {
		EmailItem(int subType, int[] position, String... values) {
			super(2, subType, position, values);
		}
	}

	/**
	 * subType: ContactsContract.CommonDataKinds.Phone TYPE_* (1 home, 2 mobile, 3 work, 4 fax, 7 other, 19 assistant).
	 */
	public static class PhoneItem extends ContactItem {
		PhoneItem(int subType, int[] position, String... values) {
			super(3, subType, position, values);
		}
	}

	/**
	 * values: company, department, title; each non-empty one is at the item's position.
	 */
	public static class CompanyItem extends ContactItem {
		public int[] companyPos;
		public int[] departmentPos;
		public int[] titlePos;

		/**
		 * Only the non-empty slots get the item's position: CompanyItem(rect, "", "", "Manager")
		 * sets titlePos alone, and the other two stay null.
		 */
		CompanyItem(int[] position, String... values) {
			super(4, 0, position, values);
			companyPos = getCompany().isEmpty() ? null : position;
			departmentPos = getDepartment().isEmpty() ? null : position;
			titlePos = getTitle().isEmpty() ? null : position;
		}

		public String getCompany() {
			return get(0);
		}

		public String getDepartment() {
			return get(1);
		}

		public String getTitle() {
			return get(2);
		}
	}

	/**
	 * values: address, country, province, city, street, postcode.
	 */
	public static class AddressItem extends ContactItem {
		AddressItem(int[] position, String... values) {
			super(5, 0, position, values);
		}

		public String getAddress() {
			return get(0);
		}

		public String getCountry() {
			return get(1);
		}

		public String getProvince() {
			return get(2);
		}

		public String getCity() {
			return get(3);
		}

		public String getStreet() {
			return get(4);
		}

		public String getPostCode() {
			return get(5);
		}
	}

	public static class WebItem extends ContactItem {
		WebItem(int[] position, String... values) {
			super(6, 0, position, values);
		}
	}

	public static class NickNameItem extends ContactItem {
		NickNameItem(int[] position, String... values) {
			super(11, 0, position, values);
		}
	}

	/**
	 * Builds a ContactInfo from vCard text (N, FN, TEL, EMAIL, ORG, TITLE, ADR, URL, NICKNAME).
	 */
	public static class Builder {
		/**
		 * Accumulates the text of all appendVcf calls; create parses all of it and leaves it in
		 * place.
		 */
		private final StringBuilder vcf = new StringBuilder();

		public Builder appendVcf(String text) {
			// The added newline lets callers pass either single vCard lines or whole cards.
			vcf.append(text).append('\n');
			return this;
		}

		public ContactInfo create() {
			ContactInfo info = new ContactInfo();
			String[] name = {"", "", "", ""};
			// Drops CR, then removes each newline followed by a space or tab, which joins vCard
			// folded continuation lines before the text is split into lines.
			for (String line : vcf.toString().replace("\r", "").replace("\n ", "").replace("\n\t", "").split("\n")) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				// The key is the property name before any parameters, uppercased and with a group
				// prefix removed, so "item1.TEL;TYPE=CELL" gives the key TEL.
				String[] head = line.substring(0, colon).toUpperCase().split(";");
				String key = head[0].substring(head[0].indexOf('.') + 1);
				// The full uppercased name, parameters included, is searched below for type words
				// such as FAX or HOME.
				String params = line.substring(0, colon).toUpperCase();
				// Splits on semicolons not preceded by a backslash; the limit of -1 keeps trailing
				// empty fields, so "Doe;John;;;" gives five parts and the ADR positions stay
				// fixed.
				String[] v = line.substring(colon + 1).split("(?<!\\\\);", -1);
				for (int i = 0; i < v.length; i++) {
					// Turns \n and \N into newlines, removes the escaping backslash from \, \; and
					// \\, and then trims each part.
					v[i] = v[i].replace("\\n", "\n").replace("\\N", "\n").replaceAll("\\\\([,;\\\\])", "$1").trim();
				}
				switch (key) {
					case "FN":
						name[0] = v[0];
						break;
					// N parts: family name, given name, additional names. A later N or FN line
					// overwrites an earlier one.
					case "N":
						name[3] = v[0];
						name[1] = v.length > 1 ? v[1] : "";
						name[2] = v.length > 2 ? v[2] : "";
						break;
					case "TEL":
						// The first matching word wins, in this order: FAX, CELL/MOBILE, HOME,
						// ASSISTANT, OTHER, and otherwise work. So "TEL;TYPE=HOME,FAX" becomes
						// TYPE_FAX_WORK. Items built from vCard text have no position.
						info.items.add(new PhoneItem(params.contains("FAX") ? Phone.TYPE_FAX_WORK : params.contains("CELL") || params.contains("MOBILE") ? Phone.TYPE_MOBILE
								: params.contains("HOME") ? Phone.TYPE_HOME : params.contains("ASSISTANT") ? Phone.TYPE_ASSISTANT : params.contains("OTHER") ? Phone.TYPE_OTHER : Phone.TYPE_WORK, null, v[0]));
						break;
					case "EMAIL":
						// HOME is checked before WORK; with neither, the type is TYPE_OTHER.
						info.items.add(new EmailItem(params.contains("HOME") ? Email.TYPE_HOME : params.contains("WORK") ? Email.TYPE_WORK : Email.TYPE_OTHER, null, v[0]));
						break;
					case "ORG":
						// The first organisational unit after the organisation name is kept as the
						// department.
						info.items.add(new CompanyItem(null, v[0], v.length > 1 ? v[1] : "", ""));
						break;
					case "TITLE":
						info.items.add(new CompanyItem(null, "", "", v[0]));
						break;
					case "ADR":
						// pobox; extended; street; city; region; postcode; country
						String[] a = Arrays.copyOf(v, 7);
						StringBuilder full = new StringBuilder();
						for (int i = 2; i < 7; i++) {
							a[i] = a[i] == null ? "" : a[i];
							// Joins the non-empty parts from street through country with ", ". For
							// example, street "1 Main St", city "", region "CA", postcode "94000"
							// and country "US" give "1 Main St, CA, 94000, US".
							full.append(full.length() > 0 && !a[i].isEmpty() ? ", " : "").append(a[i]);
						}
						info.items.add(new AddressItem(null, full.toString(), a[6], a[4], a[3], a[2], a[5]));
						break;
					case "URL":
						info.items.add(new WebItem(null, v[0]));
						break;
					case "NICKNAME":
						info.items.add(new NickNameItem(null, v[0]));
						break;
					default:
						break;
				}
			}
			// A name is added only when FN, the family name or the given name exists; middle names
			// alone are not enough.
			if (!name[0].isEmpty() || !name[3].isEmpty() || !name[1].isEmpty()) {
				if (name[0].isEmpty()) {
					// Without FN, the full name is built from given, middle and family names with
					// runs of spaces collapsed: "John", "" and "Doe" give "John Doe".
					name[0] = (name[1] + " " + name[2] + " " + name[3]).trim().replaceAll("\\s+", " ");
				}
				// With only FN, the full name is split by NameItem's word rules; otherwise the N
				// parts fill the slots directly, since name is already in slot order. Inserting at
				// index 0 puts the name item first.
				info.items.add(0, name[1].isEmpty() && name[3].isEmpty() ? new NameItem(name[0], null) : new NameItem(null, name));
			}
			return info;
		}
	}
}
