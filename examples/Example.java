import com.galtarel.foundation.api.entity.Supervisor;
import com.galtarel.foundation.api.http.HTTPCommunication;

import java.util.List;
import java.util.Map;

/**
 * Asks the supervisor at the URL given for its address, configurations and users.
 * Run after the build: java -cp target/classes examples/Example.java URL
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Supervisor supervisor = new HTTPCommunication(args[0]).getSupervisor();
		if (supervisor == null) {
			System.out.println("The server refused GET_SUPERVISOR");
			return;
		}
		System.out.println("Supervisor at " + supervisor.getAddress() + ":" + supervisor.getPort());
		Map<String, String> configurations = supervisor.listConfigurationNames();
		System.out.println("Configurations: " + (configurations != null ? configurations : supervisor.getLastError()));
		List<String> users = supervisor.listAllUsers();
		System.out.println("Users: " + (users != null ? users : supervisor.getLastError()));
	}
}
