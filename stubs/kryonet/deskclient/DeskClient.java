// Stand-in for the desk client, the separate program that shows the character. It connects to the
// voice server on localhost:4000, sends the character given on its command line and switches
// listening on, prints each packet it receives on a line, and sends listening off or on for each
// line "off" or "on" typed on its standard input.
// Arguments: appeal voiceSpeaker pitch sysPrompt
package deskclient;

import com.elsatia.deskl.common.RegisterPackets;
import com.elsatia.deskl.common.packets.CharacterIsListening;
import com.elsatia.deskl.common.packets.CharacterMetadata;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DeskClient {

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: DeskClient appeal voiceSpeaker pitch sysPrompt");
            System.exit(2);
        }
        var character = new CharacterMetadata();
        character.appeal = args[0];
        character.voiceSpeaker = args[1];
        character.pitch = Float.parseFloat(args[2]);
        character.sysPrompt = args[3];

        var client = new Client();
        RegisterPackets.register(client.getKryo());
        client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                System.out.println(String.valueOf(object).replace("\n", "\\n"));
            }

            @Override
            public void disconnected(Connection connection) {
                System.out.println("disconnected");
            }
        });
        client.start();
        client.connect(5000, "localhost", 4000);
        client.sendTCP(character);
        client.sendTCP(new CharacterIsListening(true));
        System.out.println("connected, sent " + character);

        var in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            switch (line.strip()) {
                case "off" -> client.sendTCP(new CharacterIsListening(false));
                case "on" -> client.sendTCP(new CharacterIsListening(true));
                default -> System.out.println("type off or on");
            }
        }
    }
}
