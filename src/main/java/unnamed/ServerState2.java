package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * VNC server status and parameters.
 */
public class ServerState2 implements Parcelable
{
	private ServerStatus status;
	private int code;
	private String address;
	private String name;
	private boolean running;
	private boolean secureFlag;
	private ServerCommand command;

	/**
	 * Create VNC server state with only status (no extra parameters)
	 */
	public ServerState2(ServerStatus status)
	{
		// The cast picks the address/name constructor, so code stays 0 and command stays null.
		this(status, (String) null, null);
	}

	/**
	 * Create VNC server state with status and error code
	 */
	public ServerState2(ServerStatus status, int code)
	{
		this(status, (String) null, null);
		this.code = code;
	}

	/**
	 * Create VNC Server state with status and connected client connection details
	 */
	public ServerState2(ServerStatus status, String address, String name)
	{
		this.status = status;
		this.address = address;
		this.name = name;
		// running is true only for RUNNING at construction; setRunning can change it later.
		this.running = (status == ServerStatus.RUNNING);
	}

	public ServerStatus getStatus()
	{
		return status;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public ServerCommand getCommand()
	{
		return command;
	}

	/**
	 * @return true if connected client is currently running VNC session
	 */
	public boolean isRunning()
	{
		return running;
	}

	public boolean isSecure()
	{
		return secureFlag;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * @return currently connected client endpoint name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return currently connected client endpoint address
	 */
	public String getAddress()
	{
		return address;
	}

	/**
	 * @return status error description code
	 */
	public int getCode()
	{
		return code;
	}

	@Override
	public void writeToParcel(Parcel parcel, int ignored)
	{
		// Version
		parcel.writeInt(0);
		// Enum ordinals are written, so reordering ServerStatus or ServerCommand breaks parcels
		// across versions.
		parcel.writeInt(status.ordinal());
		boolean hasCommand = (command != null);
		// A presence flag comes before the command so a null command can be sent.
		parcel.writeInt(hasCommand ? 1 : 0);
		if (hasCommand)
		{
			parcel.writeInt(command.ordinal());
		}
		// Written last; code, running and secureFlag are not parceled, so on the reading side they
		// are 0 or false.
		parcel.writeString(address);
		parcel.writeString(name);
	}

	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator CREATOR = new ServerState2Creator();

	@SuppressWarnings("unused")
	ServerState2(Parcel parcel)
	{
		if (parcel.readInt() != 0)
		{
			throw new RuntimeException("Incompatible VNC server states");
		}
		// An ordinal out of range throws ArrayIndexOutOfBoundsException.
		status = ServerStatus.values()[parcel.readInt()];
		int something = parcel.readInt();
		// Only 1 means present; any other value is read as no command.
		boolean hasCommand = something == 1;
		if (hasCommand)
		{
			command = ServerCommand.values()[parcel.readInt()];
		}
		address = parcel.readString();
		name = parcel.readString();
	}
}
