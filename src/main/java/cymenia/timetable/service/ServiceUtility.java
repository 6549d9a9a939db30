/*
 * Creates one timetable service bound to itself and hands out ids from a counter starting at 0,
 * which that service uses when storing objects.
 */
package cymenia.timetable.service;

public class ServiceUtility implements ITimetableServiceUtility {

	private Integer id;
	
	private TimetableService timetableService;
	
	public ServiceUtility(){
		this.id = Integer.valueOf(0);
		this.timetableService =  new TimetableService(this);	
	}

	public Integer generateId(){
		Integer id = this.id;
		this.id = this.id + 1;
		return id;
	}

	@Override
	public ITimetableService getTimetableService(){
		return timetableService;
	}

}
