// Stand-in for the MongoDB server: mongo-java-server in memory, plus SCRAM-SHA-1 login for one user.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.*;
import io.netty.channel.Channel;

import java.security.*;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;

public class MongoStandIn extends MemoryBackend
{
    private final SecureRandom random = new SecureRandom();
    private final byte[] salt = random.generateSeed(16);
    private final byte[] clientKey;
    private final Mac clientSignature = Mac.getInstance("HmacSHA1");
    private final Mac serverSignature = Mac.getInstance("HmacSHA1");
    private final HashMap<Channel, String> conversations = new HashMap<>();

    public MongoStandIn(String user, String password) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes());
        Mac saltedPassword = Mac.getInstance("HmacSHA1");
        saltedPassword.init(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(HexFormat.of().formatHex(digest).toCharArray(), salt, 4096, 160)));
        clientKey = saltedPassword.doFinal("Client Key".getBytes());
        clientSignature.init(new SecretKeySpec(MessageDigest.getInstance("SHA-1").digest(clientKey), "HmacSHA1"));
        serverSignature.init(new SecretKeySpec(saltedPassword.doFinal("Server Key".getBytes()), "HmacSHA1"));
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query)
    {
        // Only commands starting with sasl are handled here: the mechanism and database named in
        // the request are ignored, and only the single user given to the constructor can log in,
        // whereas a MongoDB server rejects unsupported mechanisms and looks users up per database.
        if (!command.startsWith("sasl"))
            return super.handleCommand(channel, databaseName, command, query);

        return login(channel, command.equals("saslStart"), new String(((BinData) query.get("payload")).getData()));
    }

    private synchronized Document login(Channel channel, boolean start, String payload)
    {
        String answer;

        if (start)
        {
            answer = "r=" + payload.substring(payload.indexOf(",r=") + 3) + random.nextLong() + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=4096";
            conversations.put(channel, payload.substring(3) + "," + answer);    // without "n,,"
        }
        else
        {
            int proofStart = payload.indexOf(",p=");
            byte[] authMessage = (conversations.remove(channel) + "," + payload.substring(0, proofStart)).getBytes();
            byte[] proof = clientSignature.doFinal(authMessage);

            for (int i = 0; i < proof.length; i++)
                proof[i] ^= clientKey[i];

            if (!payload.endsWith(",p=" + Base64.getEncoder().encodeToString(proof)))
                return new Document("ok", 0).append("errmsg", "Authentication failed.");

            answer = "v=" + Base64.getEncoder().encodeToString(serverSignature.doFinal(authMessage));
        }

        return new Document("conversationId", 1).append("done", !start).append("payload", new BinData(answer.getBytes())).append("ok", 1);
    }

    public static void main(String[] args) throws Exception
    {
        new MongoServer(new MongoStandIn(args[1], args[2])).bind("localhost", Integer.parseInt(args[0]));
    }
}
