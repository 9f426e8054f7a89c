/*
 * Parses an IPv6 address string into its eight 16-bit groups, expanding a single "::" abbreviation
 * into zero groups. Input that does not yield exactly eight groups is rejected. The private
 * constructor and isValid share getAddressGroups, which returns an empty or short list on
 * malformed input, and isValidAddressGroups, which checks the group count. Where isValid would
 * return false, create throws IllegalArgumentException instead. Equality and hashing use the group
 * list, so "::1" and "0:0:0:0:0:0:0:1" compare equal.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser class for IPv6 Addresses. It only parses valid addresses.
 */
public class IPV6Address {

	private static final String DOUBLE_COLON = "::";
	private static final int NR_ADDRESS_GROUPS = 8;
	private static final String REGEX_ADDR_GROUP = "[0-9a-fA-F]{1,4}";
	private static final String REGEX_ADDR_NO_ABBREV = "("+REGEX_ADDR_GROUP+":){7}("+REGEX_ADDR_GROUP+")";
	/**
	 * Matches one side of a "::": zero or more "group:" pieces and an optional last group, so an
	 * empty side also matches.
	 */
	private static final String REGEX_ADDR_ABBREV_LR = "("+REGEX_ADDR_GROUP+":)*("+REGEX_ADDR_GROUP+")?";
	
	private static final Pattern PATTERN_ADDR_NO_ABBREV = Pattern.compile(REGEX_ADDR_NO_ABBREV);
	private static final Pattern PATTERN_ADDR_ABBREV_LR = Pattern.compile(REGEX_ADDR_ABBREV_LR);
	
	private final ArrayList<Integer> m_groups;

	private IPV6Address(String addrString) {
		final ArrayList<Integer> groups = getAddressGroups(addrString);
		if (!isValidAddressGroups(groups)) {
			throw new IllegalArgumentException(addrString + " is not a valid IPV6 address.");
		}
		m_groups = groups;
	}
	
	public boolean isMulticast() {
		final int firstAddressGroup = m_groups.get(0);
		// Multicast addresses have 0xff as the high byte of the first group, e.g. 0xff02 >> 8 =
		// 0xff.
		return (firstAddressGroup >> 8) == 0x0ff;
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof IPV6Address)) {
			return false;
		}
		final IPV6Address otherIPV6 = (IPV6Address) other;
		return otherIPV6.m_groups.equals(this.m_groups);
	}
	
	@Override
	public int hashCode() {
		return m_groups.hashCode();
	}
	
	public static boolean isValid(String addrString) {
		// A null string yields false here before any parsing is attempted.
		return addrString != null && isValidAddressGroups(getAddressGroups(addrString));
	}
	
	public static IPV6Address create(String addrString) {
		return new IPV6Address(addrString);
	}

	private static boolean isValidAddressGroups(Collection<Integer> groups) {
		return groups.size() == NR_ADDRESS_GROUPS;
	}

	private static ArrayList<Integer> getAddressGroups(String addrString) {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		final int numberOfDoubleColons = getNumberOfOccurrenceOfSearchPattern(addrString, DOUBLE_COLON);
		// More than one "::" would be ambiguous, so the empty list is returned and the later
		// eight-group check rejects it.
		if (numberOfDoubleColons > 1) {
			return ret;
		}
		final int idx = addrString.indexOf(DOUBLE_COLON, 0);
		if (idx < 0) {
			Matcher m = PATTERN_ADDR_NO_ABBREV.matcher(addrString);
			if (m.matches()) {
				ret = extractAddressGroups(addrString);
			}
		}
		else {
			final String left = addrString.substring(0, idx);
			// A trailing "::", as in "fe80::", leaves an empty right side.
			final String right = (idx + 2 < addrString.length()) ? addrString.substring(idx + 2, addrString.length()) : "";
			final Matcher mLeft = PATTERN_ADDR_ABBREV_LR.matcher(left);
			final Matcher mRight = PATTERN_ADDR_ABBREV_LR.matcher(right);
			if (mLeft.matches() && mRight.matches()) {
				final ArrayList<Integer> leftGroups = extractAddressGroups(left);
				final ArrayList<Integer> rightGroups = extractAddressGroups(right);
				ret.addAll(leftGroups);
				// Inserts zeros until left, zeros and right total eight; e.g. "fe80::1" gives
				// [0xfe80], six zeros, then [1]. Sides already totalling eight get no zeros, and
				// sides totalling more fail the later count check.
				while (NR_ADDRESS_GROUPS > (ret.size() + rightGroups.size())) {
					ret.add(0);
				}
				ret.addAll(rightGroups);
			}
		}
		return ret;
	}
	
	private static int getNumberOfOccurrenceOfSearchPattern(String addrString, String searchPattern) {
		int ret = 0;
		int idx = 0;
		// The search resumes one character after each hit, so overlapping matches count: ":::"
		// counts two and is rejected.
		while (idx >= 0) {
			idx = addrString.indexOf(searchPattern, idx);
			if (idx >= 0) {
				ret++;
				idx++;
			}
		}
		return ret;
	}
	

	private static ArrayList<Integer> extractAddressGroups(String addrString) {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		// split drops trailing empty pieces, and the length check skips leading or inner ones. The
		// regex limits each remaining piece to at most four hex digits, so base-16 parsing stays
		// within 0xFFFF.
		for (String addrGroupStr : addrString.split(":")) {
			if (addrGroupStr.length() > 0) {
				ret.add(Integer.parseInt(addrGroupStr, 16));
			}
		}
		return ret;
	}
}
