/*
 * Stand-in for the servers' cluster-info Redis module. It answers from keys that a test or the
 * example writes into database 0 of the server, never from fixed replies:
 *   CLUSTERINFO.GETALL                       -> the string at key "clusterinfo" (the cluster-info
 *                                               JSON, {"<cip>": {"chain": {"master": ..., "slave":
 *                                               ..., "secslave": ...}}})
 *   CLUSTERINFO.GET <section> <group> <field> -> the string at key
 *                                               "clusterinfo:<section>:<group>:<field>"
 *                                               (props fos synctime: epoch seconds of the
 *                                               replica's last sync)
 * The caller's selected database is left as it was. Debian ships no redismodule.h, so the few
 * module API entries used here are declared below and fetched through the API pointer that
 * RedisModule_OnLoad receives. Build: gcc -shared -fPIC -o clusterinfo.so clusterinfo.c
 */
#include <stddef.h>

#define REDISMODULE_OK 0
#define REDISMODULE_ERR 1
#define REDISMODULE_APIVER_1 1

typedef struct RedisModuleCtx RedisModuleCtx;
typedef struct RedisModuleString RedisModuleString;
typedef struct RedisModuleCallReply RedisModuleCallReply;
typedef int (*RedisModuleCmdFunc)(RedisModuleCtx *ctx, RedisModuleString **argv, int argc);

static int (*RedisModule_GetApi)(const char *name, void *funcptr);
static int (*RedisModule_SetModuleAttribs)(RedisModuleCtx *ctx, const char *name, int ver, int apiver);
static int (*RedisModule_CreateCommand)(RedisModuleCtx *ctx, const char *name, RedisModuleCmdFunc cmdfunc,
                                        const char *strflags, int firstkey, int lastkey, int keystep);
static void (*RedisModule_AutoMemory)(RedisModuleCtx *ctx);
static int (*RedisModule_GetSelectedDb)(RedisModuleCtx *ctx);
static int (*RedisModule_SelectDb)(RedisModuleCtx *ctx, int newid);
static RedisModuleCallReply *(*RedisModule_Call)(RedisModuleCtx *ctx, const char *cmdname, const char *fmt, ...);
static int (*RedisModule_ReplyWithCallReply)(RedisModuleCtx *ctx, RedisModuleCallReply *reply);
static int (*RedisModule_WrongArity)(RedisModuleCtx *ctx);
static RedisModuleString *(*RedisModule_CreateStringPrintf)(RedisModuleCtx *ctx, const char *fmt, ...);
static const char *(*RedisModule_StringPtrLen)(const RedisModuleString *str, size_t *len);

/* Reads a string key in database 0 and replies with it, restoring the caller's database. */
static int reply_with_key(RedisModuleCtx *ctx, RedisModuleString *key) {
    int callerDb = RedisModule_GetSelectedDb(ctx);
    RedisModule_SelectDb(ctx, 0);
    RedisModuleCallReply *reply = RedisModule_Call(ctx, "GET", "s", key);
    RedisModule_SelectDb(ctx, callerDb);
    return RedisModule_ReplyWithCallReply(ctx, reply);
}

static int getall_command(RedisModuleCtx *ctx, RedisModuleString **argv, int argc) {
    (void) argv;
    if (argc != 1) {
        return RedisModule_WrongArity(ctx);
    }
    RedisModule_AutoMemory(ctx);
    return reply_with_key(ctx, RedisModule_CreateStringPrintf(ctx, "clusterinfo"));
}

static int get_command(RedisModuleCtx *ctx, RedisModuleString **argv, int argc) {
    if (argc != 4) {
        return RedisModule_WrongArity(ctx);
    }
    RedisModule_AutoMemory(ctx);
    return reply_with_key(ctx, RedisModule_CreateStringPrintf(ctx, "clusterinfo:%s:%s:%s",
            RedisModule_StringPtrLen(argv[1], NULL), RedisModule_StringPtrLen(argv[2], NULL),
            RedisModule_StringPtrLen(argv[3], NULL)));
}

#define GET_API(name) RedisModule_GetApi("RedisModule_" #name, (void *) &RedisModule_##name)

int RedisModule_OnLoad(RedisModuleCtx *ctx, RedisModuleString **argv, int argc) {
    (void) argv;
    (void) argc;
    RedisModule_GetApi = (int (*)(const char *, void *)) (unsigned long) ((void **) ctx)[0];
    if (GET_API(SetModuleAttribs) || GET_API(CreateCommand) || GET_API(AutoMemory) || GET_API(GetSelectedDb)
            || GET_API(SelectDb) || GET_API(Call) || GET_API(ReplyWithCallReply) || GET_API(WrongArity)
            || GET_API(CreateStringPrintf) || GET_API(StringPtrLen)) {
        return REDISMODULE_ERR;
    }
    RedisModule_SetModuleAttribs(ctx, "clusterinfo", 1, REDISMODULE_APIVER_1);
    if (RedisModule_CreateCommand(ctx, "clusterinfo.getall", getall_command, "readonly fast", 0, 0, 0)
            || RedisModule_CreateCommand(ctx, "clusterinfo.get", get_command, "readonly fast", 0, 0, 0)) {
        return REDISMODULE_ERR;
    }
    return REDISMODULE_OK;
}
