/*
 * Builds a one-node TensorFlow graph holding the UTF-8 bytes of "Hello from " plus the library
 * version as a constant, runs it in a session, and prints the fetched value.
 */
package ml.tensorflow;

import org.tensorflow.Graph;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.TensorFlow;

public class HelloTF {

	public static void main(String[] args) throws Exception {

		try (Graph g = new Graph()) {
			final String str = "Hello from " + TensorFlow.version();
			try (Tensor t = Tensor.create(str.getBytes("UTF-8"))) {
				g.opBuilder("Const", "MyConst").setAttr("dtype", t.dataType()).setAttr("value", t).build();
			}
			try (Session s = new Session(g); Tensor output = s.runner().fetch("MyConst").run().get(0)) {
				System.out.println(new String(output.bytesValue(), "UTF-8"));
			}

		}
	}

}
