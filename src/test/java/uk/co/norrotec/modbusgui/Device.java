package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.modbus.ModbusChannel;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.RtuPacketType;
import uk.co.norrotec.modbus.Tracer;

/**
 * Test helper: a slave device with id 1 on a connection. A ModbusSlave serves coils 0 to 7 and
 * input registers 0 to 9 (100 + address), 20 (a 32-bit 0x12345678) and 22 (float -1.5); function
 * 8 echoes its data (or answers diagReply when set) and function 11 answers status 0xFFFF and a
 * count of the 11s it served.
 */
@SuppressWarnings("deprecation")
class Device {
    final CommandSendTest.SlaveModel model = new CommandSendTest.SlaveModel();
    private int events;
    /** The reply data for function 8; null: echo the request. */
    volatile byte[] diagReply;

    /** Serves the requests that arrive on the connection, on a daemon thread. */
    Device(Connection end) {
        for (int i = 0; i < 8; i++)
            model.put(i, 1, i % 2);
        for (int i = 0; i < 10; i++)
            model.put(300000 + i, 2, 100 + i);
        model.put(300020, 4, 0x12345678).put(300022, 4, Float.floatToIntBits(-1.5f));
        ModbusSlave slave = new ModbusSlave(model, 1);
        ModbusChannel channel = new ModbusChannel(end, new RtuPacketType(), false, null);
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    ModbusTransaction t = channel.receiveRequest();
                    ModbusMessage request = t.getRequest();
                    int function = request.getFunctionCode();
                    if (request.getSlaveId() == 1 && (function == 8 || function == 11)) {
                        t.setActive();
                        byte[] reply = function == 8 ? diagReply
                                : new byte[] {-1, -1, 0, (byte) ++events};
                        t.setResponse(reply == null ? request.getData() : reply,
                                new Tracer.Tracing());
                    } else {
                        slave.handleTransaction(t);
                    }
                    channel.send(t);
                } catch (InterruptedIOException | RecoverableIOException e) {
                    // nothing arrived: wait on
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }, "Device");
        thread.setDaemon(true);
        thread.start();
    }
}
