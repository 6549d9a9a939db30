package cymenia.rollingstock.gsmr.dto;

/**
 * Fixed GSMR mobile unit
 *
 */
public class GSMRMobileUnit {
	//TBD
}
