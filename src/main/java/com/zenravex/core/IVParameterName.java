/*
 * Names of analytics event parameters; ZenraVexManagement maps the codes 0 to 10 to them in this
 * order.
 */
package com.zenravex.core;

public enum IVParameterName {
	Value,
	Action,
	Text,
	Index,
	Currency,
	Item,
	Level,
	Price,
	Amount,
	ScreenName,
	VirtualCurrencyName
}
