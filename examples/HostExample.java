import java.util.ArrayList;

import net.solvavia.moka.Moka;
import net.solvavia.moka.MokaValue;

/**
 * A host of the Moka library: registers the function twice(x), runs the script file named on the
 * command line and prints whether it ended without error and the value it returned.
 */
public class HostExample {
	public static void main(String[] args) {
		Moka moka = new Moka();
		moka.addFunction("twice", (ArrayList<MokaValue> funcArgs) -> {
			MokaValue value = new MokaValue(funcArgs.get(0));
			value.add(funcArgs.get(0));
			return value;
		});
		boolean ok = moka.executeFile(args[0]);
		System.out.println("ok: " + ok);
		System.out.println("returned: " + moka.getStackTop());
	}
}
