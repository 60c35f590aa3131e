package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Class that extends Command to support assigning a customized number to the command that
 * can be later retrieved.
 *
 */
public final class NumberedCommand extends Command {
	/**
	 * Instances all share SCREEN type and priority 5. The code field tells them apart.
	 */
	public int code;
	
	public NumberedCommand(String label, int shortCode) {
		super(label, Command.SCREEN, 5);
		this.code = shortCode;
	}
}
