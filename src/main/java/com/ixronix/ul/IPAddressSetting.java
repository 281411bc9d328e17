package com.ixronix.ul;

/**
 * How a network device gets its IP address.
 */
enum IPAddressSetting {
	/**
	 * DHCP_OR_LINK_LOCAL combines the two automatic methods.
	 */
	STATIC, DHCP, LINK_LOCAL, DHCP_OR_LINK_LOCAL
}
