package cymenia.rollingstock.etcs.dto;

/**
 * Fixed GSMR mobile unit
 *
 */
public class Euroradio {
	//TBD
}
