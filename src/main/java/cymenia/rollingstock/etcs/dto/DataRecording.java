package cymenia.rollingstock.etcs.dto;

/**
 * Local recording device recording various ETCS data. Including;
 * Basic ETCS Data, ETCS National and Trackside Data, Path, Transmission
 * 
 *
 */
public class DataRecording {
	//TBD
}
