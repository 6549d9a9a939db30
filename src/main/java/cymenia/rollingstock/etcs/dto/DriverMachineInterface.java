package cymenia.rollingstock.etcs.dto;

public class DriverMachineInterface {
	//TBD
	//future
}
